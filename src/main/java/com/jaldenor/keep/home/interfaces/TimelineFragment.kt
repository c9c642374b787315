/*
 * Shows a timeline list in a RecyclerView and loads its pages from TimelineDataSource, filtered by
 * the selected tab and an optional search word. Each reload goes through refreshAndFetchTimeline,
 * which cancels the pending request, restarts at page 1 and replaces the adapter's items. Stopping
 * a scroll at the last item calls fetch, which appends the next page. The tab listener, search
 * box, swipe gesture, options menu and refreshTimelineAfterPost can each start a reload, and they
 * share the filter flags, searchWord, currentPage and pageRequest. A second scroll listener,
 * attached only between onResume and onPause, hides or shows the host's floating button by scroll
 * direction.
 */
package com.jaldenor.keep.home.interfaces

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.jaldenor.keep.R
import com.jaldenor.keep.databinding.FragmentTimelineBinding
import com.jaldenor.keep.source.remote.TimelineDataSource
import com.jaldenor.keep.source.remote.entity.TimeLine

import io.reactivex.disposables.Disposable

class TimelineFragment : Fragment(), TimelineListAdapter.onClickListener {
    private lateinit var binding: FragmentTimelineBinding
    private lateinit var adapter: TimelineListAdapter
    /**
     * Together with isCompany this picks the filter. The tab listener sets at most one of them,
     * and both are sent to the data source as 1 or 0.
     */
    private var isOnlyFriend: Boolean = false
    private var isCompany: Boolean = false
    private var mIMM: InputMethodManager? = null
    /**
     * Holds the next page to request. A refresh resets it to 1 and each successful response adds
     * one, so after a refresh it is 2 and the first load-more asks for page 2.
     */
    private var currentPage = 1
    /**
     * Updated on every edit of the search input, but it only takes effect when a request is made.
     */
    private var searchWord = ""
    /**
     * The pending page request, if any. A refresh disposes it, and a fetch waits for it to end.
     */
    private var pageRequest: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_timeline,
            container,
            false
        )
        // The fragment instance survives configuration changes, so the fields above keep their
        // values while the view is inflated again.
        retainInstance = true
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Added here and removed in onPause, so the FAB listener is never attached twice and only
        // reacts while the fragment is resumed.
        binding.recyclerTimeline.addOnScrollListener(scrollListener)
    }

    override fun onPause() {
        binding.recyclerTimeline.removeOnScrollListener(scrollListener)
        super.onPause()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_timeline, menu)
        menu.findItem(R.id.menu_main)?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.menu_search -> {
                // Toggles the search box. The block below runs only when this toggle has just
                // hidden it.
                val isShowSearchBox = !(binding.searchViewArea.visibility == View.VISIBLE)
                showSearchBox(isShowSearchBox)
                // Clears the filter before reloading so the new request goes out without it. The
                // input text is checked before setText clears it, so the list is only reloaded
                // when a search word was actually typed.
                if (!(binding.searchViewArea.visibility == View.VISIBLE)) {
                    searchWord = ""
                    if (binding.searchInput.text.toString() != "") refreshAndFetchTimeline()
                    binding.searchInput.setText("")
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    private fun initView() {
        mIMM = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        context?.let { context ->
            adapter = TimelineListAdapter(context, this)
            binding.recyclerTimeline.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            binding.swipeLayoutTimeline.apply {
                setOnRefreshListener {
                    refreshView()
                }
                setColorSchemeResources(R.color.colorAccent)
            }
            binding.recyclerTimeline.adapter = adapter
            binding.recyclerTimeline.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Loads more only once scrolling has stopped and the last adapter position is
                    // visible. With 20 items that means a last visible index of 19.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                    val linearLayoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                    val totalItemCount = adapter.itemCount
                    if (lastVisibleItemPosition == totalItemCount - 1) {
                        fetch()
                    }
                }
            })
            binding.timelineTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Position 0 clears both flags, 1 selects the company view and 2 selects
                    // friends only. Any other position leaves the flags as they were but still
                    // reloads.
                    when(tab?.position) {
                        0 -> {
                            isOnlyFriend = false
                            isCompany = false
                        }
                        1 -> {
                            isOnlyFriend = false
                            isCompany = true
                        }
                        2 -> {
                            isOnlyFriend = true
                            isCompany = false
                        }
                    }
                    // The mask stays up until the refresh callback hides it, on success or on
                    // error.
                    binding.mask.visibility = View.VISIBLE
                    refreshAndFetchTimeline()
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
            binding.searchInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    searchWord = s.toString()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            binding.searchInput.setOnEditorActionListener(TextView.OnEditorActionListener { _, action, _ ->
                if((action == EditorInfo.IME_ACTION_SEARCH) || (action == EditorInfo.IME_NULL)){
                    refreshAndFetchTimeline()
                    mIMM?.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    true
                }else{
                    false
                }
            })
            // Starts with the tab bar showing and loads page 1 of the unfiltered timeline.
            showSearchBox(false)
            refreshAndFetchTimeline()
        }
    }

    /**
     * The search area and the tab bar are never visible together, because one is set VISIBLE and
     * the other GONE.
     */
    private fun showSearchBox(isShow: Boolean) {
        if(isShow) {
            binding.searchViewArea.visibility = View.VISIBLE
            binding.timelineTab.visibility = View.GONE
        } else {
            binding.searchViewArea.visibility = View.GONE
            binding.timelineTab.visibility = View.VISIBLE
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Positive dy moves the content up (scrolling down), which hides the FAB. Negative dy
            // shows it, and zero changes nothing.
            if (dy > 0) {
                (activity as? HomeActivity)?.hideFab()
            } else if (dy < 0) {
                (activity as? HomeActivity)?.showFab()
            }
        }
    }

    fun onClickReadMore(view: View) {
        Log.d("LALA","onClickReadMore")
    }

    private fun refreshAndFetchTimeline() {
        // Disposing the earlier request keeps a late response, for an old filter or a pending
        // fetch, from touching the list after this one.
        pageRequest?.dispose()
        currentPage = 1
        val source = TimelineDataSource.list(isOnlyFriendsTimeline(), isCompanyTimeline(), searchWord, currentPage)
        // The callback treats a null throwable as success and then reads res.
        pageRequest = source.subscribe({ res, throwable ->
            binding.mask.visibility = View.GONE
            if (throwable != null) {
                throwable.printStackTrace()
                // The fragment may already be detached when the response arrives, so the toast
                // needs a context check.
                if (context != null) {
                    Toast.makeText(
                        context,
                        context?.resources?.getString(R.string.network_error_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
                adapter.refreshTimelineItems()
                return@subscribe
            }
            // On error the page stays at 1. On success it becomes 2, the list is replaced and
            // scrolled to the top.
            currentPage++
            adapter.refreshAndInsertTimelineItems(res.data.pages.pageData)
            binding.recyclerTimeline.smoothScrollToPosition(0)
        })
    }

    private fun fetch() {
        // Returns while a request is still pending, so repeated idle events at the bottom don't
        // ask for the same page twice. A null pageRequest compares unequal to false and lets the
        // call through.
        if (pageRequest?.isDisposed == false) return
        val source = TimelineDataSource.list(isOnlyFriendsTimeline(), isCompanyTimeline(), searchWord, currentPage)
        pageRequest = source.subscribe({ res, throwable ->
            if (throwable != null) {
                throwable.printStackTrace()
                if (context != null) {
                    Toast.makeText(
                        context,
                        context?.getString(R.string.network_error_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
                return@subscribe
            }
            // On error the page number is not advanced, so the next stop at the bottom retries the
            // same page.
            currentPage++
            adapter.insertTimelineItems(res.data.pages.pageData)
        })
    }

    /**
     * Converts the flag into the 1 or 0 that TimelineDataSource.list receives.
     */
    private fun isOnlyFriendsTimeline() = if(isOnlyFriend) 1 else 0

    private fun isCompanyTimeline() = if(isCompany) 1 else 0

    private fun refreshView() {
        // The swipe spinner is stopped right away instead of waiting for the response.
        binding.swipeLayoutTimeline.isRefreshing = false
        refreshAndFetchTimeline()
    }

    /**
     * Opens the item's URL through a chooser that has an empty title.
     */
    override fun onClickedTimeline(timeLineItem: TimeLine.TimeLineData.Page.PageData) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(timeLineItem.url)
        }
        val shareIntent: Intent = Intent.createChooser(sendIntent, "")
        val targetIntents: ArrayList<Intent> = arrayListOf()
        val activities =
            context!!.packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY)
        // Offer every other app that can open the URL, but not this one
        for (info in activities) {
            // Each copy is pinned to one package with setPackage, so each entry in the chooser
            // opens one specific app.
            val target = Intent(sendIntent)
            if (context?.packageName != info.activityInfo.packageName) {
                target.setPackage(info.activityInfo.packageName)
                targetIntents.add(target)
            }
        }
        // The chooser reads its initial intents as a Parcelable array.
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toTypedArray())
        startActivity(shareIntent)
    }

    /**
     * Goes through refreshView, so the swipe spinner is stopped as well and the list reloads from
     * page 1 with the current tab and search word.
     */
    fun refreshTimelineAfterPost() {
        refreshView()
    }

    companion object {
        /**
         * Takes no arguments, so a new instance starts on the unfiltered view with page 1 and an
         * empty search word.
         */
        fun newInstance(): TimelineFragment {
            return TimelineFragment()
        }
    }
}
