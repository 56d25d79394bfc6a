/*
 * Shows the user's candy balance and links to the record screen and the exchange screen. onCreate
 * wires the three buttons and then calls loadWallet, which fetches the wallet off the main thread
 * and, on success, stores the parsed balance in coin and writes the raw string into the balance
 * view. The exchange button reads coin only when tapped, so it depends on loadWallet having
 * finished successfully.
 */
package com.melmetra.sdd

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.PayWallet
import com.melmetra.sdd.Network.KQHttpRequester

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CandiesActivity : SDDActivity() {

    lateinit var candiesValueTextView: TextView
    lateinit var backView: ImageView
    lateinit var recordView: TextView
    lateinit var zhView: TextView

    /**
     * Parsed wallet balance; it stays 0 until a wallet arrives, so the exchange button refuses
     * until then.
     */
    var coin = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_candies)

        candiesValueTextView = findViewById(R.id.candies_value)

        backView = findViewById(R.id.back)
        recordView = findViewById(R.id.record)
        zhView = findViewById(R.id.done)

        backView.setOnClickListener { finish() }

        recordView.setOnClickListener {
            val intent = Intent(this, CandyRecordActivity::class.java)
            startActivity(intent)
        }

        zhView.setOnClickListener {
            // A tap before the request completes, or after it fails, still sees 0 and only shows
            // the toast.
            if (coin < 1) {
                Toast.makeText(this, "糖果数不足", Toast.LENGTH_SHORT).show()
            } else {
                val intent= Intent(this, ReplacementActivity::class.java)
                startActivity(intent)
            }
        }

        loadWallet()
    }

    fun loadWallet() {
        showLoading()
        // The request runs on the IO scheduler and results come back on the main thread, which the
        // view and toast updates require.
        KQHttpRequester
                .getInstance()
                .loadUserWallet()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<PayWallet>{
                    override fun onSuccess(wallet: PayWallet?) {
                        // A null wallet leaves coin and the text unchanged, but the loading
                        // indicator is still dismissed below.
                        wallet?.let {
                            this@CandiesActivity.coin = Integer.parseInt(it.coin)

                            updateSweet(it.coin)
                        }

                        dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable?) {}

                    // On failure coin keeps its previous value, so the exchange gate is
                    // unaffected.
                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(this@CandiesActivity, e.message, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }
                })
    }

    fun updateSweet(sweet: String) {
        candiesValueTextView.text = sweet
    }
}
