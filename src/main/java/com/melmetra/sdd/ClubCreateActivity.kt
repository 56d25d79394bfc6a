/*
 * Lets the user create a club from a cropped square cover image, a name and a description of up to
 * 300 characters as counted on screen. Tapping the cover opens the gallery picker, which stores
 * the cropped image as PNG bytes in avatarBytes and shows a preview. Tapping done runs uploadImg,
 * which checks location and image, uploads the bytes as an AVFile and, once saved, sets avatarUrl
 * and calls createClub. createClub validates the text fields and posts the club through
 * KQHttpRequester. The loading indicator stays up from the upload until the request succeeds or a
 * step fails.
 */
package com.melmetra.sdd

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.avos.avoscloud.AVException
import com.avos.avoscloud.AVFile
import com.avos.avoscloud.SaveCallback
import com.melmetra.sdd.Entity.Club
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Service.UserService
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

class ClubCreateActivity : SDDActivity() {
    lateinit var coverImageView: ImageView
    lateinit var desEditText: EditText
    lateinit var nameEditText: EditText
    lateinit var countTextView: TextView
    lateinit var doneButton: Button
    /**
     * Assigned only in the upload callback in uploadImg, just before createClub, which is the only
     * shown caller, so it is set whenever createClub reads it.
     */
    lateinit var avatarUrl: String
    /**
     * Passed with the location permission request so its result can be matched to this request.
     */
    private val REQUESTCODE = 88
    /**
     * Null until a crop finishes; each new crop replaces it, so only the latest image is uploaded.
     */
    var avatarBytes: ByteArray? = null
    val imagePicker = ImagePicker()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_club_create)

        val backButton = findViewById<ImageView>(R.id.back)
        backButton.setOnClickListener { finish() }
        coverImageView = findViewById<ImageView>(R.id.cover)
        nameEditText = findViewById<EditText>(R.id.club_name)
        desEditText = findViewById<EditText>(R.id.des)
        countTextView = findViewById<TextView>(R.id.textCount)
        doneButton = findViewById<Button>(R.id.done)
        desEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Counts the whole field rather than the changed part, e.g. 42 characters shows
                // "42/300"; the field itself is not limited here.
                var len = desEditText.text.toString().length
                countTextView.text = len.toString() + "/300"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        coverImageView.setOnClickListener {
            imagePicker()
        }
        doneButton.setOnClickListener {
            uploadImg()
        }
        checkGpsPermission()
    }

    fun uploadImg() {
        val curUser = UserService.curUser!!
        // Blocks only when both coordinates are null; it then asks for location permission and
        // stops before any upload.
        if (curUser.geoLatitude == null && curUser.geoLongitude == null) {
            request()
            Toast.makeText(this, "请授予应用定位权限!", Toast.LENGTH_SHORT).show()
            return
        }
        if (avatarBytes == null) {
            Toast.makeText(this, "请上传头像!", Toast.LENGTH_SHORT).show()
            return
        }
        showLoading()
        // A random UUID name keeps each upload from reusing an earlier file name.
        val file = AVFile(UUID.randomUUID().toString() + ".png", avatarBytes)
        file.saveInBackground(object : SaveCallback() {
            override fun done(e: AVException?) {
                if (e != null) {
                    // On failure the loading state is cleared and nothing is sent, so the user can
                    // press done again.
                    Toast.makeText(baseContext, "网络连接!", Toast.LENGTH_SHORT).show()
                    dismissLoading()
                    return
                }
                // The saved file's URL becomes the club image passed to the server.
                avatarUrl = file.url
                createClub()
            }
        })

    }

    fun request() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            REQUESTCODE
        )
    }

    fun createClub() {
        // Coordinates for the request come from the locally stored user, not the
        // UserService.curUser checked in uploadImg.
        val user = LocalDao.getInstance(this.baseContext).loadUser()
        val name = nameEditText.text.toString()
        val des = desEditText.text.toString()
        if (StringUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入俱乐部名称!", Toast.LENGTH_SHORT).show()
            // Every early return clears the loading indicator that uploadImg showed before the
            // upload.
            dismissLoading()
            return
        }
        if (StringUtils.isEmpty(des)) {
            Toast.makeText(this, "请输入俱乐部描述!", Toast.LENGTH_SHORT).show()
            dismissLoading()
            return
        }
        if (StringUtils.isEmpty(avatarUrl)) {
            Toast.makeText(this, "请上传头像!", Toast.LENGTH_SHORT).show()
            dismissLoading()
            return
        }
        // The request runs on the IO scheduler and its result is delivered on the main thread, so
        // the toasts and finish are safe to call.
        KQHttpRequester.getInstance()
            .createClub(name, avatarUrl, des, user.geoLongitude, user.geoLatitude)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Club> {
                override fun onSuccess(t: Club) {
                    dismissLoading()
                    Toast.makeText(baseContext, "创建成功", Toast.LENGTH_SHORT).show()
                    finish()
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                    dismissLoading()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the picker; its crop callback fires only through this call.
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }

    fun imagePicker() {
        imagePicker.setTitle("选择图像") // 设置标题
        imagePicker.setCropImage(true)  // 设置是否裁剪图片
        imagePicker.startGallery(this, object : ImagePicker.Callback() {
            // Loads the cropped image, turns it into PNG bytes for upload, and shows it as the
            // cover preview.
            override fun onCropImage(imageUri: Uri?) {

                val bitmap =
                    MediaStore.Images.Media.getBitmap(contentResolver, imageUri);
                var baos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                avatarBytes = baos.toByteArray()
                coverImageView.setImageBitmap(bitmap)
            }

            override fun cropConfig(builder: CropImage.ActivityBuilder?) {
                // Forces a 1:1 crop with a requested size of 400 by 400, giving a square cover.
                builder!!.setMultiTouchEnabled(false)
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setRequestedSize(400, 400)
                    .setAspectRatio(1, 1)
            }

            // Left empty because cropping is on, so the result arrives through onCropImage.
            override fun onPickImage(imageUri: Uri?) {
            }
        })
    }

}
