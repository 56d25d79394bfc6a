/*
 * Shows the signed-in user's profile and lets them edit it, including a new cropped avatar.
 * onCreate binds the views and fills them from UserService.curUser, and onResume then reloads the
 * user and the certification status from the server. The done button runs uploadImg, which first
 * uploads any newly picked avatar bytes and then calls save(). save() sends every field with
 * avatarUrl to updateUser, refreshes the views and caches the result through LocalDao. The fields
 * _user, avatarBytes, avatarUrl and _type carry state between these steps.
 */
package com.melmetra.sdd

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.avos.avoscloud.AVException
import com.avos.avoscloud.AVFile
import com.avos.avoscloud.SaveCallback
import com.melmetra.sdd.Entity.CertCheck
import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Service.UserService
import com.melmetra.sdd.Utils.KQUtils
import com.melmetra.sdd.Utils.StringUtils
import com.melmetra.sdd.View.RoundImageView
import com.linchaolong.android.imagepicker.ImagePicker
import com.linchaolong.android.imagepicker.cropper.CropImage
import com.linchaolong.android.imagepicker.cropper.CropImageView

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.util.UUID

class IdentityInfoActivity : SDDActivity() {

    lateinit var backView:ImageView
    lateinit var doneButton:Button
    lateinit var avatarImageView: RoundImageView
    lateinit var idTextView:TextView
    lateinit var usernameEditText:EditText
    lateinit var nicknameEditText: EditText
    lateinit var sexTextView: TextView
    lateinit var sexButtonView: RelativeLayout
    lateinit var wechatEditText: EditText
    lateinit var jobEditText: EditText
    lateinit var addressEditText: EditText
    lateinit var emailEditText: EditText
    lateinit var authStatusLayout: RelativeLayout
    lateinit var authStatusText: TextView

    /**
     * Set only in updateUserInfo. onCreate calls that before any click can happen, so uploadImg
     * can read _user.avatar without hitting an uninitialised lateinit.
     */
    lateinit var _user: User


    // 头像
    val imagePicker = ImagePicker()
    //上传头像
    var avatarBytes:ByteArray? =null
    /**
     * Avatar URL sent by save(). It stays empty unless uploadImg copies the existing avatar or
     * stores the URL of a fresh upload.
     */
    var avatarUrl: String = ""
    /**
     * Value 1 lets onResume reload from the server. onCropImage sets it to 2, so the next onResume
     * skips one reload and keeps the new, unsaved avatar and typed fields. onResume then sets it
     * back to 1.
     */
    var _type = 1

    // 性别选择
    var sexArry = arrayOf("男", "女")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity_info)

        backView = findViewById(R.id.back)
        doneButton = findViewById(R.id.done)
        backView.setOnClickListener { finish() }
        doneButton.setOnClickListener{uploadImg()}

        avatarImageView = findViewById(R.id.avatar)
        avatarImageView.setOnClickListener{ imagePicker()}

        idTextView = findViewById(R.id.idText)
        usernameEditText = findViewById(R.id.username)
        nicknameEditText = findViewById(R.id.nickname)
        sexTextView = findViewById(R.id.sex)
        sexButtonView = findViewById(R.id.sex_layout)
        wechatEditText = findViewById(R.id.wechat)
        jobEditText = findViewById(R.id.job)
        addressEditText = findViewById(R.id.address)
        emailEditText = findViewById(R.id.name)

        authStatusText = findViewById(R.id.auth_status)
        authStatusLayout = findViewById(R.id.auth_layout)
        authStatusLayout.setOnClickListener{
            var intent = Intent(this, IdentityAuthActivity::class.java)
            // Passes the status text currently shown to IdentityAuthActivity as the "status"
            // extra.
            intent.putExtra("status", authStatusText.text)
            startActivity(intent)
        }

        sexButtonView.setOnClickListener{
            var builder: AlertDialog.Builder = AlertDialog.Builder(this)
            // The second argument preselects index 1 of sexArry. The chosen entry is written into
            // sexTextView, and save() later turns that text back into a numeric code.
            builder.setSingleChoiceItems(sexArry, 1, DialogInterface.OnClickListener{dialog, which->
                sexTextView.text = sexArry[which]
                dialog.dismiss()
            })
            builder.show()
        }
        // The !! throws if no user is signed in. onResume runs right after this and replaces these
        // values with fresh server data.
        updateUserInfo(UserService.curUser!!)
    }

    override fun onResume() {
        super.onResume()
        if (_type == 1)  {
            loadUserInfo()
        }
        _type = 1

    }

    /**
     * Starts two independent requests after one showLoading. Each success and error path calls
     * dismissLoading itself. A null user or null cert leaves the current views unchanged.
     */
    fun loadUserInfo() {
        showLoading()
        KQHttpRequester.getInstance().fetchUser().subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : SingleObserver<User>
        {
            override fun onSubscribe(d: Disposable?) {
            }

            override fun onSuccess(user: User?) {
                dismissLoading()
                user?.let {
                    updateUserInfo(user)
                }
            }

            override fun onError(e: Throwable?) {
                e!!.printStackTrace()
                Toast.makeText(this@IdentityInfoActivity, e.message, Toast.LENGTH_SHORT).show()
                dismissLoading()
            }
        })

        KQHttpRequester.getInstance().fetchCertCheck().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<CertCheck>
                {
                    override fun onSubscribe(d: Disposable?) {
                    }

                    override fun onSuccess(cert: CertCheck?) {
                        cert?.let {
                            updateCertInfo(cert)
                        }
                        dismissLoading()
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        // The toast appears only when the error has a message. The user request
                        // above shows the toast without this check.
                        if ( e.message != null) {
                            Toast.makeText(this@IdentityInfoActivity, e.message, Toast.LENGTH_SHORT).show()
                        }
                        dismissLoading()
                    }
                })
    }

    /**
     * Any sex value other than 1, such as 0 or 2, shows 女. The avatar is loaded only when its URL
     * is non-empty, otherwise the image already shown stays.
     */
    fun updateUserInfo(user: User) {
        if ( !StringUtils.isEmpty(user.avatar)) {
            KQUtils.setImage(user.avatar, avatarImageView , this);
        }
        _user = user
        if (user.sex == 1) {
            sexTextView.text = "男"
        } else {
            sexTextView.text = "女"
        }
        idTextView.text =  user.id.toString()
        usernameEditText.setText(user.username)
        nicknameEditText.setText(user.nickname)
        wechatEditText.setText(user.wxAccount)
        jobEditText.setText(user.job)
        addressEditText.setText(user.address)
        emailEditText.setText(user.email)
    }

    fun updateCertInfo(cert: CertCheck) {
        authStatusText.text = cert.statusText
    }

    /**
     * If no image was cropped, the existing avatar URL is reused and save() runs at once.
     * Otherwise save() runs only after the upload succeeds. On failure a toast is shown and
     * nothing is saved.
     */
    fun uploadImg() {
        if (avatarBytes == null) {
            if (!StringUtils.isEmpty(_user.avatar)) {
                avatarUrl = _user.avatar
            }
            save()
            return
        }
        // The random UUID name gives each upload its own file name, for example "<uuid>.png".
        val file = AVFile(UUID.randomUUID().toString() + ".png", avatarBytes)
        // 保存到服务端file对象
        file.saveInBackground(object : SaveCallback() {
            override fun done(e: AVException?) {
                if (e == null) {
                    // file.url is read in the success branch, once the upload has finished.
                    avatarUrl = file.url

                    save()
                } else {
                    Toast.makeText(baseContext, "网络连接!", Toast.LENGTH_SHORT).show()
                    dismissLoading()
                }
            }
        })
    }

    fun save() {
        val username = usernameEditText.text.toString()
        val nickname = nicknameEditText.text.toString()
        val wx = wechatEditText.text.toString()
        val job = jobEditText.text.toString()
        val address = addressEditText.text.toString()
        val email = emailEditText.text.toString()
        // This inverts the mapping in updateUserInfo: 男 gives 1, so 女 gives 2.
        val sex = if (sexTextView.text.toString() == "男") 1 else 2
        showLoading()
        KQHttpRequester.getInstance().updateUser(username,nickname,wx,job,address,email, avatarUrl ,sex).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<User>
                {
                    override fun onSubscribe(d: Disposable?) {
                    }

                    override fun onSuccess(user: User?) {
                        // Copies geoLongitude, geoLatitude and password from curUser onto the
                        // returned user, so the locally cached record keeps those values. The !!
                        // calls throw if either object is null.
                        val cur = UserService.curUser!!
                        user!!.geoLongitude = cur.geoLongitude
                        user.geoLatitude = cur.geoLatitude
                        user.password = cur.password
                        user.avatar = user.avatar
                        updateUserInfo(user)

                        // Writes the merged user to local storage after the views have been
                        // refreshed.
                        LocalDao.getInstance(baseContext).saveUser(user)
                        Toast.makeText(this@IdentityInfoActivity, "提交成功", Toast.LENGTH_SHORT).show()
                        dismissLoading()

                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        if (e.message != null) {
                            Toast.makeText(this@IdentityInfoActivity, e.message, Toast.LENGTH_SHORT).show()
                        }
                        dismissLoading()
                    }
                })

    }

    //选择图片
    fun imagePicker() {
        imagePicker.setTitle("选择图像")
        imagePicker.setCropImage(true)
        imagePicker.startGallery(this, object : ImagePicker.Callback() {
            //选择图片后回调
            override fun onPickImage(imageUri: Uri?) {
            }

            //裁剪图片后回调
            override fun onCropImage(imageUri: Uri?) {
                // Decodes the cropped image from its URI into a Bitmap, which is shown at once and
                // also encoded below.
                val bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri)
                avatarImageView.setImageBitmap(bm)

                //把Bitmap转化成字节数组
                val baos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 100 has no effect. The bytes stay in
                // memory until uploadImg sends them.
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos)
                avatarBytes = baos.toByteArray()
                // Tells the next onResume to skip the reload that would overwrite this preview.
                _type = 2
            }


            //自定义裁剪配置
            override fun cropConfig(builder: CropImage.ActivityBuilder?) {
                // Asks for a square 1:1 crop of 400 by 400 pixels, with multi-touch and guidelines
                // turned off.
                builder!!.setMultiTouchEnabled(false)
                        .setGuidelines(CropImageView.Guidelines.OFF)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setRequestedSize(400, 400)
                        .setAspectRatio(1, 1)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker only gets gallery and crop results through this forwarding. Without it,
        // onCropImage would never run.
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }



}
