/*
 * Shows an identity and payout form, fills it from the server, and submits it together with two
 * cropped ID photos. onCreate finds the views, wires the clicks and calls loadCertInfo, whose
 * result goes through updateCertInfo and may lock the form according to the "status" intent extra.
 * Each photo pick stores PNG bytes in imgByte1 or imgByte2. The done button runs uploadImg, which
 * checks the fields, uploads both byte arrays as AVFiles, and calls save once both URLs are known.
 * onActivityResult must pass results to the picker, or the crop callback never runs.
 */
package com.melmetra.sdd

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.avos.avoscloud.AVException
import com.avos.avoscloud.AVFile
import com.avos.avoscloud.SaveCallback
import com.bumptech.glide.DrawableRequestBuilder
import com.bumptech.glide.Glide
import com.melmetra.sdd.Entity.CertCheck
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

class IdentityAuthActivity : SDDActivity() {

    lateinit var nameEditText: EditText
    lateinit var identityEditText: EditText
    lateinit var imageView1: ImageView
    lateinit var imageView2: ImageView
    lateinit var backView: ImageView
    lateinit var doneButton: Button
    lateinit var bankNameEditText : EditText
    lateinit var bankNumberEditText : EditText
    lateinit var alipayEditText : EditText
    var _imageViews = ArrayList<ImageView>()
    /**
     * PNG bytes of the cropped front and back photos, set only in onCropImage; uploadImg refuses
     * to start while either is still null.
     */
    var imgByte1  : ByteArray? = null
    var imgByte2  : ByteArray? = null
    val imagePicker = ImagePicker()
    /**
     * URLs of the uploaded photos; an empty string means that upload has not finished yet in the
     * current submit.
     */
    var imgUrl1 = ""
    var imgUrl2 = ""
    /**
     * Compared with the literal 未认证 in updateCertInfo to decide whether the button and photo
     * pickers stay usable.
     */
    var status : String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity_auth)

        // Read before any view setup so that updateCertInfo, which runs later from the fetch
        // callback, can already compare against it.
        status = intent.getStringExtra("status")
        backView = findViewById<ImageView>(R.id.back)
        doneButton = findViewById<Button>(R.id.done)

        backView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }

        })

        doneButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                uploadImg()
            }
        })

        nameEditText = findViewById<EditText>(R.id.name)
        identityEditText = findViewById<EditText>(R.id.identity)
        bankNameEditText = findViewById<EditText>(R.id.bank_name)
        bankNumberEditText = findViewById<EditText>(R.id.bank_number)
        alipayEditText = findViewById<EditText>(R.id.alipay)

        imageView1 = findViewById<ImageView>(R.id.img1)
        imageView2 = findViewById<ImageView>(R.id.img2)

        _imageViews.add(imageView1)
        _imageViews.add(imageView2)

        // Both photo views open the same picker; the number passed decides which view and byte
        // array the cropped result fills.
        imageView1.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                imagePicker(1)
            }

        })
        imageView2.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                imagePicker(2)
            }

        })


        // Called last because updateCertInfo writes to every lateinit view, so all findViewById
        // calls must come first.
        loadCertInfo()

    }

    /**
     * Fetches on the io scheduler and delivers on the main thread, so updateCertInfo can touch
     * views; the loading indicator is dismissed on both the success and error paths.
     */
    fun loadCertInfo(){
        showLoading()
        KQHttpRequester.getInstance().fetchCertCheck()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :SingleObserver<CertCheck>{
                    override fun onSuccess(cert: CertCheck?) {
                        if (cert != null) {
                            updateCertInfo(cert)
                        }
                        dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable?) {

                    }

                    override fun onError(e: Throwable?) {
                        // A failure with no message only hides the loading indicator, without
                        // showing a toast.
                        if (e?.message != null){
                            Toast.makeText(this@IdentityAuthActivity,e?.message,Toast.LENGTH_SHORT).show()
                        }
                        dismissLoading()
                    }

                })


    }

    /**
     * Copies the returned values into the five text fields, loads both photo URLs and then applies
     * the status rules.
     */
    fun updateCertInfo(cert: CertCheck){
        nameEditText.setText(cert.realName)
        identityEditText.setText(cert.idCardNumber)
        bankNameEditText.setText(cert.bankName)
        bankNumberEditText.setText(cert.bankCardNumber)
        alipayEditText.setText(cert.alipayAccount)



        // Glide loads only a non-empty URL and shows the capture image while loading and on
        // failure, so an empty URL keeps whatever the layout shows.
        if (!StringUtils.isEmpty(cert.frontImage)){

            val builder: DrawableRequestBuilder<String> = Glide.with(baseContext)
                    .load(cert.frontImage)
                    .placeholder(R.mipmap.capture)
                    .error(R.mipmap.capture)
                    .fitCenter()
            builder.into(imageView1)

        }

        if (!StringUtils.isEmpty(cert.backImage)){

            val builder: DrawableRequestBuilder<String> = Glide.with(baseContext)
                    .load(cert.backImage)
                    .placeholder(R.mipmap.capture)
                    .error(R.mipmap.capture)
                    .fitCenter()
            builder.into(imageView2)

        }

        // For example, status 未认证 leaves everything usable; any other value becomes the button
        // label, greys the button and disables both photo views, so no new photos can be picked or
        // submitted.
        if (status != "未认证") {
            doneButton.text = status
            doneButton.setBackgroundColor(Color.GRAY)
            doneButton.isEnabled = false
            imageView1.isEnabled = false
            imageView2.isEnabled = false
        }
        // Runs whatever the status is, so after any successful load the filled-in text cannot be
        // edited through focus.
        nameEditText.isFocusable = false
        identityEditText.isFocusable = false
        bankNameEditText.isFocusable =false
        bankNumberEditText.isFocusable = false
        alipayEditText.isFocusable = false



    }

    /**
     * Checks run in a fixed order (name, ID number, bank name, card number, Alipay account,
     * photos); the first empty one shows its toast and stops the submit.
     */
    fun uploadImg(){

        val name = nameEditText.text.toString()
        val idNumber = identityEditText.text.toString()
        val bankName = bankNameEditText.text.toString()
        val bankCardNumber = bankNumberEditText.text.toString()
        val alipayAccount = alipayEditText.text.toString()

        if (StringUtils.isEmpty(name)){
            Toast.makeText(this,"名字不能为空",Toast.LENGTH_SHORT).show()
            return
        }

        if (StringUtils.isEmpty(idNumber)){
            Toast.makeText(this,"身份证好吗不能为空",Toast.LENGTH_SHORT).show()
            return
        }

        if (StringUtils.isEmpty(bankName)){
            Toast.makeText(this,"银行卡户名不能为空",Toast.LENGTH_SHORT).show()
            return
        }

        if (StringUtils.isEmpty(bankCardNumber)){
            Toast.makeText(this,"银行卡不能为空",Toast.LENGTH_SHORT).show()
            return
        }

        if (StringUtils.isEmpty(alipayAccount)){
            Toast.makeText(this,"支付宝账号不能为空",Toast.LENGTH_SHORT).show()
            return
        }

        // The photo bytes come only from a finished crop, so photos loaded from the server URLs by
        // Glide do not count here.
        if (imgByte1 == null || imgByte2 == null){
            Toast.makeText(this,"身份证正反面不能为空",Toast.LENGTH_SHORT).show()
            return
        }


        // Both images upload in parallel; whichever finishes last submits the cert.
        imgUrl1 = ""
        imgUrl2 = ""
        // Each file gets a random UUID name with a .png suffix, which matches the PNG bytes from
        // onCropImage.
        val file = AVFile(UUID.randomUUID().toString() + ".png", imgByte1)
        file.saveInBackground(object : SaveCallback() {
                override fun done(e: AVException?) {
                    if (e == null) {
                        imgUrl1 = file.url
                        // Both callbacks run this same check, so whichever upload finishes second
                        // calls save, and it sends both URLs.
                        if (!StringUtils.isEmpty(imgUrl1) && !StringUtils.isEmpty(imgUrl2)) {
                            save(name, idNumber, imgUrl1, imgUrl2,bankName,bankCardNumber,alipayAccount)
                        }

                    } else {
                        // A failed upload leaves its URL empty, so the other callback's check
                        // fails and save is not called in this round.
                        Toast.makeText(this@IdentityAuthActivity.baseContext, "网络连接!", Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }
                }
            })

        val file2 = AVFile(UUID.randomUUID().toString() + ".png", imgByte2)
        file2.saveInBackground(object : SaveCallback() {
                override fun done(e: AVException?) {
                    if (e == null) {
                        imgUrl2 = file2.url
                        if (!StringUtils.isEmpty(imgUrl1) && !StringUtils.isEmpty(imgUrl2)) {
                            save(name, idNumber, imgUrl1, imgUrl2,bankName,bankCardNumber,alipayAccount)

                        }

                    } else {
                        Toast.makeText(this@IdentityAuthActivity.baseContext, "网络连接!", Toast.LENGTH_SHORT).show()
                        dismissLoading()

                    }
                }
            })






    }

    /**
     * Shows loading, sends the five text values and the two photo URLs, then toasts on success;
     * the returned CertCheck is not used. fontImage carries the front photo URL.
     */
    fun save(name : String,id : String,fontImage : String,backImage : String,bankName : String,bankCard : String,alipayAccount: String){
        showLoading()

        KQHttpRequester.getInstance().uploadUserCert(name,id,fontImage,backImage,bankName,bankCard,alipayAccount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<CertCheck>{
                    override fun onSuccess(cert: CertCheck?) {

                        Toast.makeText(this@IdentityAuthActivity,"提交成功",Toast.LENGTH_SHORT).show()
                        dismissLoading()

                    }

                    override fun onError(e: Throwable?) {
                        // Prints the stack trace first, then shows the error message only when one
                        // exists.
                        e!!.printStackTrace()
                        if (e.message != null){
                            Toast.makeText(this@IdentityAuthActivity,e.message,Toast.LENGTH_SHORT).show()
                        }
                        dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable?) {

                    }

                })


    }

    /**
     * Number 1 targets the front photo; any other value targets the back. Cropping is switched on,
     * so the result arrives in onCropImage by way of onActivityResult.
     */
    fun imagePicker(number: Int) {

        imagePicker.setTitle("选择图像")
        imagePicker.setCropImage(true)
        imagePicker.startGallery(this, object : ImagePicker.Callback() {
            // Left empty because, with cropping on, only the cropped image is used.
            override fun onPickImage(imageUri: Uri?) {

            }

            override fun onCropImage(imageUri: Uri?) {
                // Decodes the cropped URI, shows the bitmap right away and stores it as PNG; PNG
                // is lossless, so the quality value of 100 does not change the output.
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                if (number == 1) {
                    imageView1.setImageBitmap(bitmap)
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    imgByte1 = stream.toByteArray()
                } else {
                    imageView2.setImageBitmap(bitmap)
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    imgByte2 = stream.toByteArray()
                }
            }

            // Requests an 800×600 output, which matches the fixed 4:3 rectangle; multi-touch and
            // guidelines are switched off.
            override fun cropConfig(builder: CropImage.ActivityBuilder?) {
                builder!!
                        .setMultiTouchEnabled(false)
                        .setGuidelines(CropImageView.Guidelines.OFF)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setRequestedSize(800, 600)
                        .setAspectRatio(4,3)
            }
        })

    }

    /**
     * The picker starts the gallery and crop screens for this activity, so their results reach its
     * callbacks only through this forwarding call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }

}
