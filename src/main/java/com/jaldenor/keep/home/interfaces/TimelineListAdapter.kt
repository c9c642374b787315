/*
 * Feeds a RecyclerView with timeline entries, showing each as an article, photo or company row.
 * getItemViewType sorts each entry into one of three view types, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder casts the holder back by that same type and
 * calls its bind. The entries live in one private list that changes only through the insert and
 * refresh methods, and each of those notifies the whole adapter. Article and photo rows turn
 * category or tag HTML into tappable links without underlines, and every row reports a tap to the
 * click listener given to the constructor.
 */
package com.jaldenor.keep.home.interfaces

import android.content.Context
import android.text.Spannable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.jaldenor.keep.R
import com.jaldenor.keep.source.remote.entity.TimeLine
import com.jaldenor.keep.utils.DateUtils
import com.jaldenor.keep.utils.ImageUtils

/**
 * The context is passed on to each holder's bind for image loading, date formatting and link
 * colors.
 */
class TimelineListAdapter(private val context: Context,private var clickListener: onClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list whose order is the display order. It must only change together with a notify
     * call, or RecyclerView's item count and positions fall out of step with it.
     */
    private val articleList = ArrayList<TimeLine.TimeLineData.Page.PageData>()

    /**
     * The three view type values only need to differ from each other: the value getItemViewType
     * returns is handed back to onCreateViewHolder and stored as holder.itemViewType.
     */
    companion object {
        private var VIEW_TYPE_ARTICLE = 10
        private var VIEW_TYPE_PHOTO = 20
        private var VIEW_TYPE_COMPANY = 30

        private var HEC_CATEGORY_NAME = "Webrush"
        private var HEC_TAG_NAME = "Studio"
        private const val HEC_COMPANY_NAME = "Company"
    }

    /**
     * Any view type other than the three known ones falls back to the article layout and holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ARTICLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_sop_timeline_article, parent, false)
                ArticleHolder(view)
            }
            VIEW_TYPE_PHOTO -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_sop_timeline_photo, parent, false)
                PhotoHolder(view)
            }
            VIEW_TYPE_COMPANY -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_sop_timeline_company, parent, false)
                CompanyHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_sop_timeline_article, parent, false)
                ArticleHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return articleList.size
    }

    /**
     * The casts match because itemViewType is the value getItemViewType gave for this holder, and
     * onCreateViewHolder built the holder class for that value.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemData = articleList[position]
        Log.d("LALA", "${holder.itemViewType}")
        when (holder.itemViewType) {
            VIEW_TYPE_ARTICLE -> {
                (holder as ArticleHolder).bind(context, itemData)
            }
            VIEW_TYPE_PHOTO -> {
                (holder as PhotoHolder).bind(context, itemData)
            }
            VIEW_TYPE_COMPANY -> {
                (holder as CompanyHolder).bind(context, itemData)
            }
        }
    }

    /**
     * The checks run in order, so an entry for which both isArticle and isCompany are true becomes
     * an article row. Anything that is neither becomes a photo row.
     */
    override fun getItemViewType(position: Int): Int {
        val data = articleList[position]
        return when {
            data.isArticle() -> {
                VIEW_TYPE_ARTICLE
            }
            data.isCompany() -> {
                VIEW_TYPE_COMPANY
            }
            else -> {
                VIEW_TYPE_PHOTO
            }
        }
    }

    /**
     * Builds the one-line HTML "type - link" and parses it into styled text. For example, pageType
     * "article", name "News" and url "/c/news" give "article - News", with only "News" tappable.
     */
    fun createCategoryText(pageType: String, categoryName: String, categoryUrl: String): Spannable {
        val spanTxt = """
            $pageType - <a href=$categoryUrl>$categoryName</a>
            """.trimIndent()

        // The cast is needed because setSpan exists only on Spannable, not on the Spanned that
        // fromHtml declares.
        val spannable: Spannable =
            HtmlCompat.fromHtml(spanTxt, HtmlCompat.FROM_HTML_MODE_COMPACT) as Spannable
        for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
            // URLSpan underlines its text by default. This span covers the same range and clears
            // the underline flag, so the link is shown by color alone.
            spannable.setSpan(object : UnderlineSpan() {
                override fun updateDrawState(tp: TextPaint) {
                    tp.isUnderlineText = false
                }
            }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
        }
        return spannable
    }

    /**
     * Appends one link per tag, each prefixed with "#" and followed by a space. For example, tags
     * cat and dog with pageType "photo" read "photo - #cat #dog". An empty list leaves just "photo
     * - " with no links, so the span loop does nothing.
     */
    fun createTagText(pageType: String,tagList:List<TimeLine.TimeLineData.Page.PageData.Tag>): Spannable {
        var spanTxt = "$pageType - "
        for(tag in tagList){
            spanTxt+= """
                <a href=${tag.url}>#${tag.name}</a> 
                """.trimIndent()
        }

        val spannable: Spannable =
            HtmlCompat.fromHtml(spanTxt, HtmlCompat.FROM_HTML_MODE_COMPACT) as Spannable
        for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
            spannable.setSpan(object : UnderlineSpan() {
                override fun updateDrawState(tp: TextPaint) {
                    tp.isUnderlineText = false
                }
            }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
        }
        return spannable
    }

    /**
     * Appends to the end for paging. notifyDataSetChanged rebinds every visible row, not only the
     * new ones.
     */
    fun insertTimelineItems(items: List<TimeLine.TimeLineData.Page.PageData>) {
        articleList.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Empties the list, so getItemCount drops to zero and all rows disappear.
     */
    fun refreshTimelineItems() {
        articleList.clear()
        notifyDataSetChanged()
    }

    /**
     * Clears and refills before a single notify, so the list is never drawn in its empty state
     * between the two steps.
     */
    fun refreshAndInsertTimelineItems(items: List<TimeLine.TimeLineData.Page.PageData>) {
        articleList.clear()
        articleList.addAll(items)
        notifyDataSetChanged()
    }


    /**
     * Inner so bind can reach the adapter's clickListener and createCategoryText.
     */
    internal open inner class ArticleHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        internal var postUserAvatarIcon: ImageView =
            itemView.findViewById(R.id.image_view_article_post_user_avatar)
        internal var postUserName: TextView =
            itemView.findViewById(R.id.text_view_article_post_user_name)
        internal var postDate: TextView = itemView.findViewById(R.id.text_view_article_post_date)
        internal var title: TextView = itemView.findViewById(R.id.text_view_article_title)
        internal var content: TextView = itemView.findViewById(R.id.text_view_article_post_content)
        internal var thumbnail: ImageView = itemView.findViewById(R.id.image_view_article_thumbnail)
        internal var categoryTextView: TextView = itemView.findViewById(R.id.category_text)

        internal fun bind(context: Context, pageData: TimeLine.TimeLineData.Page.PageData) {
            ImageUtils.displayRoundImageFromUrl(
                context,
                pageData.profilePic,
                postUserAvatarIcon
            )
            postUserName.text = pageData.nickname
            postDate.text = DateUtils(context).formatTimelineDate(pageData.cdate)
            title.text = pageData.title
            content.text = pageData.content

            // The thumbnail is hidden when image is empty or the literal string "false". Both
            // branches set visibility because a recycled row may keep the previous item's state.
            if (pageData.image != "" && pageData.image != "false") {
                thumbnail.visibility = View.VISIBLE
                ImageUtils.displayImageFromUrlWithoutPlaceholder(context, pageData.image, thumbnail, null)
            } else thumbnail.visibility = View.GONE

            // Without LinkMovementMethod, taps on the URLSpans in this text would not open their
            // links.
            categoryTextView.movementMethod = LinkMovementMethod.getInstance()

            // Null category name or URL become empty strings, which gives an empty link after the
            // dash.
            categoryTextView.text = createCategoryText(pageData.type,pageData.displayCategoryName.orEmpty(),pageData.category.orEmpty())
            categoryTextView.setLinkTextColor(ContextCompat.getColor(context, R.color.article_yellow))

            // The listener is replaced on every bind so that it captures the current pageData. A
            // recycled row would otherwise report the item it showed before.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    clickListener.onClickedTimeline(pageData)
                }
            })

        }
    }

    /**
     * Same flow as ArticleHolder, but shows tag links in place of a category and has no title or
     * content.
     */
    internal inner class PhotoHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        internal var postUserAvatarIcon: ImageView =
            itemView.findViewById(R.id.image_view_photo_post_user_avatar)
        internal var postUserName: TextView =
            itemView.findViewById(R.id.text_view_photo_post_user_name)
        internal var postDate: TextView = itemView.findViewById(R.id.text_view_photo_post_date)
        internal var thumbnail: ImageView = itemView.findViewById(R.id.text_view_photo_thumbnail)
        internal var tagTextView: TextView = itemView.findViewById(R.id.tag_text)

        internal fun bind(context: Context, pageData: TimeLine.TimeLineData.Page.PageData) {
            ImageUtils.displayRoundImageFromUrl(
                context,
                pageData.profilePic,
                postUserAvatarIcon
            )
            postUserName.text = pageData.nickname
            postDate.text = DateUtils(context).formatTimelineDate(pageData.cdate)

            // Unlike the article row, only an empty string hides the photo here.
            if (pageData.image != "") {
                thumbnail.visibility = View.VISIBLE
                ImageUtils.displayImageFromUrlWithoutPlaceholder(context, pageData.image, thumbnail, null)
            } else thumbnail.visibility = View.GONE

            tagTextView.movementMethod = LinkMovementMethod.getInstance()
            tagTextView.text = createTagText(pageData.type, pageData.tags)
            tagTextView.setLinkTextColor(ContextCompat.getColor(context, R.color.article_yellow))

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    clickListener.onClickedTimeline(pageData)
                }
            })
        }
    }

    /**
     * Shows title, date, content and image without avatar or links. Content visibility is local to
     * this row and is reset on every bind.
     */
    internal inner class CompanyHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        internal var postTitle: TextView = itemView.findViewById(R.id.text_view_company_title)
        internal var postArticle: TextView =
            itemView.findViewById(R.id.text_view_company_post_content)
        internal var postDate: TextView = itemView.findViewById(R.id.text_view_company_post_date)
        internal var thumbnail: ImageView = itemView.findViewById(R.id.image_view_company_thumbnail)
        internal var readMore: TextView = itemView.findViewById(R.id.text_view_company_read_more)

        internal fun bind(context: Context, pageData: TimeLine.TimeLineData.Page.PageData) {
            postTitle.text = pageData.title
            postDate.text = DateUtils(context).formatTimelineDateFromUTC(pageData.cdate)
            postArticle.text = pageData.content
            // A recycled row may still show the previous item's text, so each item starts hidden.
            postArticle.visibility = View.GONE

            if (pageData.image != "") {
                thumbnail.visibility = View.VISIBLE
                ImageUtils.displayImageFromUrlWithoutPlaceholder(context, pageData.image, thumbnail, null)
            } else thumbnail.visibility = View.GONE

            // The toggle reads the current visibility of this holder's postArticle, so it works
            // whatever item is bound. The next bind hides the text again.
            readMore.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // Toggles the article text between shown and hidden
                    val visible = postArticle.visibility == View.VISIBLE
                    postArticle.visibility = if (!visible) View.VISIBLE else View.GONE
                }
            })

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    clickListener.onClickedTimeline(pageData)
                }
            })

        }
    }

    /**
     * Receives the bound data item for a tap on any of the three row types.
     */
    interface onClickListener{
        fun onClickedTimeline(timeLineItem:TimeLine.TimeLineData.Page.PageData)
    }

}
