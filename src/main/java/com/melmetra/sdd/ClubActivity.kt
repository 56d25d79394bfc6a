/*
 * Shows a paged list of clubs near the user's stored location, with pull-to-refresh, load-more,
 * search by name and a shortcut to the user's own club. loadData, searchClub and loadMyClub each
 * subscribe to a KQHttpRequester Single on the io scheduler and handle the result on the main
 * thread. loadData and searchClub write into the shared clubList and then call initView, which
 * builds the adapter once and afterwards only notifies it. The page counter is shared state:
 * refresh sets it to 0, load-more increments it, and an empty page steps it back.
 */
package com.melmetra.sdd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.Club
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.View.ClubItem
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ClubActivity : SDDActivity() {
    private val REQUESTCODE = 88

    lateinit var backView: ImageView
    lateinit var searchEditText: EditText
    lateinit var searchIcon: ImageView
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var listView: ListView
    lateinit var createButton: Button
    lateinit var myClubView: TextView

    /**
     * Backing data for the adapter, read by position in getView; it is changed only in main-thread
     * result handlers, each followed by initView so the list redraws.
     */
    var clubList = mutableListOf<Club>()
    /**
     * Zero-based page index sent to loadClub; for example after two load-mores it is 2, and if
     * page 2 comes back empty it drops to 1 so the next load-more asks for page 2 again.
     */
    var page = 0
    var pageSize = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_club)
        backView = findViewById(R.id.back)
        searchEditText = findViewById(R.id.search)
        searchIcon = findViewById(R.id.search_icon)
        refreshLayout = findViewById(R.id.refreshLayout)
        listView = findViewById(R.id.listView)
        createButton = findViewById(R.id.create)
        myClubView = findViewById(R.id.my_sq)

        myClubView.setOnClickListener {
            loadMyClub()
        }

        // Starts the detail screen with no extras, unlike the row click listener set in getView,
        // which passes the club and detailType 2.
        listView.setOnItemClickListener { parent, view, position, id ->
            val intent = Intent(this, ClubDetailActivity::class.java)
            startActivity(intent)
        }

        createButton.setOnClickListener {
            val intent = Intent(this, ClubCreateActivity::class.java)
            startActivity(intent)
        }

        backView.setOnClickListener {
            finish()
        }

        searchIcon.setOnClickListener {
            searchAction()
        }

        searchEditText.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchAction()
            }
            // Returning false leaves the editor action unconsumed, so default handling still runs
            // after the search starts.
            false
        }

        refreshLayout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {
            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                // loadData is asynchronous, so finishLoadmore below runs before the response
                // arrives.
                page++
                loadData()
                refreshlayout?.finishLoadmore()
            }

            override fun onRefresh(refreshlayout: RefreshLayout?) {
                // The list is cleared only when the page-0 response succeeds, so old rows stay
                // visible until then and remain if the request fails.
                page = 0
                loadData()
                refreshlayout?.finishRefresh()
            }
        })

        // Installs the adapter on the still-empty list, so later loads only need to notify it.
        initView()
        checkGpsPermission()

        // dismissLoading is called in both loadData handlers, closing this indicator on success or
        // error.
        showLoading()
        loadData()
    }

    /**
     * Fetches the user's clubs; an empty result shows a toast and stays here, otherwise the first
     * club opens in the detail screen with detailType 1.
     */
    fun loadMyClub() {
        showLoading();

        KQHttpRequester.getInstance().myClub().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<List<Club>> {
                    override fun onSubscribe(d: Disposable?) {
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(this@ClubActivity.baseContext, e.message, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }

                    override fun onSuccess(clubs: List<Club>?) {
                        dismissLoading()
                        if (clubs!!.size < 1) {
                            Toast.makeText(this@ClubActivity.baseContext, "您还未加入任何群!", Toast.LENGTH_SHORT).show()
                            return
                        }

                        val intent = Intent(this@ClubActivity.baseContext, ClubDetailActivity::class.java)
                        intent.putExtra("detailType", 1)
                        // Only the first club is passed on even when several are returned.
                        intent.putExtra("ClubDetailActivityClub", clubs.get(0))
                        startActivity(intent)
                    }
                })
    }

    /**
     * Requests the current page of pageSize clubs for the latitude and longitude held by the
     * locally stored user.
     */
    fun loadData() {
        val user = LocalDao.getInstance(baseContext).loadUser()
        KQHttpRequester.getInstance().loadClub(user.geoLatitude.toDouble().toString(), user.geoLongitude.toDouble().toString(), page, pageSize).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<List<Club>> {
                    override fun onSubscribe(d: Disposable?) {
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(this@ClubActivity.baseContext, e.message, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }

                    override fun onSuccess(clubs: List<Club>?) {
                        // Page 0 means initial load or refresh, so the new results replace the
                        // list instead of being appended.
                        if (page == 0) {
                            clubList.clear()
                        }

                        // no more results: stay on the last loaded page
                        if (clubs!!.size < 1) {
                            page--
                        }

                        // Appending an empty result changes nothing, but initView still notifies
                        // the adapter.
                        clubList.addAll(clubs)
                        initView()
                        dismissLoading()

                    }
                })
    }

    /**
     * Created lazily on the first initView call and reused afterwards.
     */
    var _adapter: BaseAdapter? = null
    fun initView() {
        if (_adapter == null) {
            _adapter = object : BaseAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // A new ClubItem is built for every row; convertView is not reused.
                    val item = ClubItem(this@ClubActivity)
                    item.updateParams(clubList.get(position))
                    item.setOnClickListener {
                        val intent = Intent(this@ClubActivity.baseContext, ClubDetailActivity::class.java)
                        intent.putExtra("detailType", 2)
                        intent.putExtra("ClubDetailActivityClub", clubList.get(position))
                        startActivity(intent)
                    }
                    return item
                }

                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return 1
                }

                // Tracks clubList directly, so after notifyDataSetChanged the list shows appended
                // or cleared items.
                override fun getCount(): Int {
                    return clubList.size
                }
            }
            listView.adapter = _adapter
        } else {
            _adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Hides the soft keyboard first, then shows a toast and stops if the field is empty; otherwise
     * runs the search.
     */
    fun searchAction() {
        val imm = searchEditText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchEditText.windowToken, 0)
        val editable = searchEditText.text
        if (editable.length < 1) {
            Toast.makeText(baseContext, "请输入俱乐部名称!", Toast.LENGTH_SHORT).show()
            return
        }

        searchClub(editable.toString())
    }

    /**
     * On a non-empty result the whole list is replaced, but page is not reset, so a following
     * load-more appends nearby clubs from the next page after the search results.
     */
    fun searchClub(text: String) {
        showLoading()
        KQHttpRequester.getInstance().searchClub(text).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Club>> {
                    override fun onSubscribe(d: Disposable?) {

                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }

                    override fun onSuccess(clubs: List<Club>?) {
                        // An empty search result leaves the current list as it was.
                        if (clubs!!.size < 1) {
                            Toast.makeText(baseContext, "未找到匹配的俱乐部!", Toast.LENGTH_SHORT).show()
                            dismissLoading()
                            return
                        }

                        clubList.clear()
                        clubList.addAll(clubs)
                        initView()
                        dismissLoading()
                    }
                })
    }
}
