/*
 * Collects a name, phone number, description and up to three cropped images, then sends them as
 * feedback. Tapping the add button opens the gallery through ImagePicker. Each cropped result is
 * PNG-encoded into bytes and shown in the next free slot, and _currentIndex tracks how many slots
 * are filled. On submit, the bytes are uploaded as AVFiles, their URLs are joined with semicolons,
 * and feedback sends everything through KQHttpRequester. A successful send resets the fields, the
 * byte list, the URL list and the slot index together.
 */
package com.melmetra.sdd

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.avos.avoscloud.AVException
import com.avos.avoscloud.AVFile
import com.avos.avoscloud.SaveCallback
import com.melmetra.sdd.Entity.FeedBack
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Utils.StringUtils
import com.linchaolong.android.imagepicker.ImagePicker
import com.linchaolong.android.imagepicker.cropper.CropImage
import com.linchaolong.android.imagepicker.cropper.CropImageView
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.util.UUID

class FeedbackActivity : SDDActivity() {
    lateinit var backView: ImageView
    lateinit var imageView1: ImageView
    lateinit var imageView2: ImageView
    lateinit var imageView3: ImageView
    lateinit var addImageView: ImageView
    lateinit var nameEditText: EditText
    lateinit var phoneEditText: EditText
    lateinit var desEditText: EditText
    lateinit var doneButton: Button
    /**
     * Kept as a field because the same instance both starts the gallery and later receives the
     * activity result.
     */
    val imagePicker: ImagePicker = ImagePicker()
    /**
     * Counts the filled image slots and is also the index of the next one, ranging from 0 to 3; it
     * returns to 0 only after a successful send.
     */
    var _currentIndex: Int = 0
    var _imageViews: ArrayList<ImageView> = ArrayList<ImageView>()
    /**
     * Holds the PNG bytes of each picked image in slot order; its size equals _currentIndex
     * because onCropImage grows both together.
     */
    var bytes = mutableListOf<ByteArray>()
    /**
     * Filled by the upload callbacks; submit compares its size with bytes.size to tell when every
     * upload has finished.
     */
    var urlList = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        backView = findViewById(R.id.back)
        backView.setOnClickListener {
            finish()
        }
        imageView1 = findViewById(R.id.img1)
        imageView2 = findViewById(R.id.img2)
        imageView3 = findViewById(R.id.img3)
        // The order of these adds decides which view index 0, 1 and 2 fill.
        _imageViews.add(imageView1)
        _imageViews.add(imageView2)
        _imageViews.add(imageView3)
        addImageView = findViewById(R.id.add)
        addImageView.setOnClickListener {
            // With three slots, a fourth tap finds _currentIndex at 3 and shows a toast instead of
            // opening the gallery.
            if (_currentIndex >= _imageViews.size){
                Toast.makeText(this,"最多添加三张", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            imagePicker()
        }
        nameEditText = findViewById(R.id.username)
        phoneEditText = findViewById(R.id.phone)
        desEditText = findViewById(R.id.des)
        doneButton = findViewById(R.id.done)
        doneButton.setOnClickListener {
            submit()
        }
    }

    fun imagePicker() {
        imagePicker.setTitle("选择图像")          // 设置标题
        imagePicker.setCropImage(true)         // 设置是否裁剪图片
        imagePicker.startGallery(this, object : ImagePicker.Callback() {

            // 返回选择的图片
            override fun onPickImage(imageUri: Uri?) {

            }

            // 返回裁剪后的图片
            override fun onCropImage(imageUri: Uri?) {
                // Guards the list lookup, so a crop that arrives when all three slots are full is
                // dropped.
                if (_currentIndex < _imageViews.size) {
                    val imageView = _imageViews[_currentIndex]
                    val bitMap = MediaStore.Images.Media.getBitmap(this@FeedbackActivity.getContentResolver(), imageUri)
                    var stream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality of 100 has no effect; the bytes are kept for
                    // upload at submit time, while the view shows the bitmap itself.
                    bitMap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    bytes.add(stream.toByteArray())
                    imageView.setImageBitmap(bitMap)
                    // Advancing only after the bytes are stored keeps bytes.size equal to
                    // _currentIndex.
                    _currentIndex++
                }
            }

            // 设置裁剪参数
            override fun cropConfig(builder: CropImage.ActivityBuilder?) {
                builder!!
                        .setMultiTouchEnabled(false)
                        .setGuidelines(CropImageView.Guidelines.OFF)
                        .setRequestedSize(800, 600)
                        .setAspectRatio(4, 3)
            }

        })
    }

    /**
     * Requires all three fields non-empty; each picked image is uploaded, and the feedback call
     * fires once from the last successful upload callback, or at once with empty pics if none.
     */
    fun submit() {
        val name = nameEditText.text
        val phone = phoneEditText.text
        val des = desEditText.text
        if (StringUtils.isEmpty(name.toString())) {
            Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.isEmpty(phone.toString())) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.isEmpty(des.toString())) {
            Toast.makeText(this, "请输入问题描述", Toast.LENGTH_SHORT).show()
            return
        }
        if (bytes.size > 0) {
            // Cleared first so that URLs from an earlier submission do not count toward this one's
            // total.
            urlList.clear()
            for (imageData in bytes) {
                // A random UUID name gives each uploaded file a distinct name.
                val file: AVFile = AVFile(UUID.randomUUID().toString() + ".png", imageData)
                file.saveInBackground(object : SaveCallback() {
                    override fun done(e: AVException?) {
                        if (e != null) {
                            Toast.makeText(baseContext, "网络连接!", Toast.LENGTH_SHORT).show()
                            dismissLoading()
                            return
                        }
                        // With two images, the first success makes the size 1 of 2 and waits; the
                        // second makes it 2 of 2 and triggers feedback.
                        urlList.add(file.getUrl())

                        // send the feedback once every image has been uploaded
                        if (urlList.size == bytes.size) {
                            // Each URL gets a trailing semicolon, so two uploads give "u1;u2;".
                            var str_url = ""
                            for (url in urlList){
                                str_url+=url+";"
                            }
                            feedback(name.toString(), phone.toString(), des.toString(), str_url)
                        }
                    }
                })
            }
        } else feedback(name.toString(), phone.toString(), des.toString(), "")

    }

    /**
     * Sends the text and the ";"-joined image URLs; success clears the three fields and the images.
     */
    fun feedback(name: String, phone: String, content: String, pics: String) {
        // The loading indicator stays up until onSuccess or onError dismisses it.
        showLoading()
        // The request runs on the IO scheduler and its result is delivered on the main thread, so
        // the callbacks below can touch views.
        KQHttpRequester.getInstance().pushFeedback(name, phone, content, pics)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<FeedBack> {
                    override fun onSubscribe(d: Disposable?) {
                    }

                    override fun onSuccess(res: FeedBack?) {
                        nameEditText.text.clear()
                        phoneEditText.text.clear()
                        desEditText.text.clear()
                        bytes.clear()
                        urlList.clear()
                        // Resetting the index lets the add button fill slots from the first view
                        // again.
                        _currentIndex = 0
                        // A null drawable empties each image slot.
                        for (imageView in _imageViews) imageView.setImageDrawable(null)
                        Toast.makeText(this@FeedbackActivity,"反馈成功",Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        // A toast appears only when the error carries a message; the loading
                        // indicator is dismissed either way.
                        if (e.message != null) {
                            Toast.makeText(this@FeedbackActivity, e.message, Toast.LENGTH_SHORT).show()
                        }
                        dismissLoading()
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed on with its request code and data, and the pick and crop steps
        // complete only through this call.
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }
}
