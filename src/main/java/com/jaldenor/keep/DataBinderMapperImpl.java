/*
 * Turns an inflated layout's root view into its typed binding object for the data binding library.
 * A layout resource id is first narrowed through a static table to a small local number from 1 to
 * 23. The switch in the single-view getDataBinder then picks the matching binding class, and the
 * root view's tag must equal that layout's exact tag string before the binding is built.
 * getLayoutId runs the other way, from tag string back to layout resource id, and
 * convertBrIdToString names binding variable ids. All lookup tables are static, filled once in
 * class initializers and only read afterwards.
 */
package com.jaldenor.keep;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaldenor.keep.databinding.ActivityAccountSettingBindingImpl;
import com.jaldenor.keep.databinding.ActivityArticlePostBindingImpl;
import com.jaldenor.keep.databinding.ActivityBlockedMembersListBindingImpl;
import com.jaldenor.keep.databinding.ActivityFriendRequestBindingImpl;
import com.jaldenor.keep.databinding.ActivityGroupChannelBindingImpl;
import com.jaldenor.keep.databinding.ActivityHomeBindingImpl;
import com.jaldenor.keep.databinding.ActivityLoginBindingImpl;
import com.jaldenor.keep.databinding.ActivityMediaPlayerBindingImpl;
import com.jaldenor.keep.databinding.ActivityNewGroupChannelBindingImpl;
import com.jaldenor.keep.databinding.ActivityOpenTokBindingImpl;
import com.jaldenor.keep.databinding.ActivityPhotoPostArticleBindingImpl;
import com.jaldenor.keep.databinding.ActivityPhotoViewerBindingImpl;
import com.jaldenor.keep.databinding.ActivitySearchMemberBindingImpl;
import com.jaldenor.keep.databinding.ActivitySendImagePreviewBindingImpl;
import com.jaldenor.keep.databinding.ActivityUpdateUserNicknameBindingImpl;
import com.jaldenor.keep.databinding.FragmentFriendListBindingImpl;
import com.jaldenor.keep.databinding.FragmentGroupChannelListBindingImpl;
import com.jaldenor.keep.databinding.FragmentGroupChatBindingImpl;
import com.jaldenor.keep.databinding.FragmentTimelineBindingImpl;
import com.jaldenor.keep.databinding.FriendListHeaderBindingImpl;
import com.jaldenor.keep.databinding.ListItemFriendBindingImpl;
import com.jaldenor.keep.databinding.ListItemMemberBindingImpl;
import com.jaldenor.keep.databinding.ListItemSearchMemberBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every method answers only for the 23 layouts listed here, so an unknown id or tag gets null or
 * 0, and collectDependencies hands the library another mapper to consult.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout numbers start at 1 and run without gaps to 23, because 0 is what the lookup table
   * returns for an id it doesn't hold; the switch in getDataBinder depends on each value being
   * unique.
   */
  private static final int LAYOUT_ACTIVITYACCOUNTSETTING = 1;

  private static final int LAYOUT_ACTIVITYARTICLEPOST = 2;

  private static final int LAYOUT_ACTIVITYBLOCKEDMEMBERSLIST = 3;

  private static final int LAYOUT_ACTIVITYFRIENDREQUEST = 4;

  private static final int LAYOUT_ACTIVITYGROUPCHANNEL = 5;

  private static final int LAYOUT_ACTIVITYHOME = 6;

  private static final int LAYOUT_ACTIVITYLOGIN = 7;

  private static final int LAYOUT_ACTIVITYMEDIAPLAYER = 8;

  private static final int LAYOUT_ACTIVITYNEWGROUPCHANNEL = 9;

  private static final int LAYOUT_ACTIVITYOPENTOK = 10;

  private static final int LAYOUT_ACTIVITYPHOTOPOSTARTICLE = 11;

  private static final int LAYOUT_ACTIVITYPHOTOVIEWER = 12;

  private static final int LAYOUT_ACTIVITYSEARCHMEMBER = 13;

  private static final int LAYOUT_ACTIVITYSENDIMAGEPREVIEW = 14;

  private static final int LAYOUT_ACTIVITYUPDATEUSERNICKNAME = 15;

  private static final int LAYOUT_FRAGMENTFRIENDLIST = 16;

  private static final int LAYOUT_FRAGMENTGROUPCHANNELLIST = 17;

  private static final int LAYOUT_FRAGMENTGROUPCHAT = 18;

  private static final int LAYOUT_FRAGMENTTIMELINE = 19;

  private static final int LAYOUT_FRIENDLISTHEADER = 20;

  private static final int LAYOUT_LISTITEMFRIEND = 21;

  private static final int LAYOUT_LISTITEMMEMBER = 22;

  /**
   * The last local number equals the count of layouts and matches the capacity 23 given to both
   * lookup tables.
   */
  private static final int LAYOUT_LISTITEMSEARCHMEMBER = 23;

  /**
   * Maps an R.layout resource id to the local number above; reads of a missing key yield 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(23);

  static {
    // Each put pairs one layout resource with its local number; a layout absent here can never
    // reach the switch below, even if it has a case there.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_account_setting, LAYOUT_ACTIVITYACCOUNTSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_article_post, LAYOUT_ACTIVITYARTICLEPOST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_blocked_members_list, LAYOUT_ACTIVITYBLOCKEDMEMBERSLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_friend_request, LAYOUT_ACTIVITYFRIENDREQUEST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_group_channel, LAYOUT_ACTIVITYGROUPCHANNEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_home, LAYOUT_ACTIVITYHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_media_player, LAYOUT_ACTIVITYMEDIAPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_new_group_channel, LAYOUT_ACTIVITYNEWGROUPCHANNEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_open_tok, LAYOUT_ACTIVITYOPENTOK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_photo_post_article, LAYOUT_ACTIVITYPHOTOPOSTARTICLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_photo_viewer, LAYOUT_ACTIVITYPHOTOVIEWER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_search_member, LAYOUT_ACTIVITYSEARCHMEMBER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_send_image_preview, LAYOUT_ACTIVITYSENDIMAGEPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_update_user_nickname, LAYOUT_ACTIVITYUPDATEUSERNICKNAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_friend_list, LAYOUT_FRAGMENTFRIENDLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_group_channel_list, LAYOUT_FRAGMENTGROUPCHANNELLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_group_chat, LAYOUT_FRAGMENTGROUPCHAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timeline, LAYOUT_FRAGMENTTIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.friend_list_header, LAYOUT_FRIENDLISTHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_friend, LAYOUT_LISTITEMFRIEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_member, LAYOUT_LISTITEMMEMBER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_search_member, LAYOUT_LISTITEMSEARCHMEMBER);
  }

  /**
   * Builds the binding for a single root view by going from resource id to local number, then
   * checking the tag, then calling the constructor; returns null for layouts this mapper does not
   * know.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.activity_home gives 6 here, while any resource id not put in the
    // static block gives 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // The >0 test is the only guard against unknown layouts, and it relies on no local number
    // being 0.
    if(localizedLayoutId > 0) {
      // The tag is read once and used both for each case's string comparison and in the error
      // messages.
      final Object tag = view.getTag();
      // A known layout whose root view carries no tag fails with a RuntimeException before any
      // case is tried, rather than falling through to null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Tracing 6: case LAYOUT_ACTIVITYHOME compares the tag with "layout/activity_home_0" and, on
      // an exact string match, returns a new ActivityHomeBindingImpl for this view and component.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYACCOUNTSETTING: {
          if ("layout/activity_account_setting_0".equals(tag)) {
            return new ActivityAccountSettingBindingImpl(component, view);
          }
          // Each case returns or throws, so no case falls into the next; a tag of another layout,
          // or a tag that is not a String, ends in an IllegalArgumentException naming the received
          // tag.
          throw new IllegalArgumentException("The tag for activity_account_setting is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYARTICLEPOST: {
          if ("layout/activity_article_post_0".equals(tag)) {
            return new ActivityArticlePostBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_article_post is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBLOCKEDMEMBERSLIST: {
          if ("layout/activity_blocked_members_list_0".equals(tag)) {
            return new ActivityBlockedMembersListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_blocked_members_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFRIENDREQUEST: {
          if ("layout/activity_friend_request_0".equals(tag)) {
            return new ActivityFriendRequestBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_friend_request is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGROUPCHANNEL: {
          if ("layout/activity_group_channel_0".equals(tag)) {
            return new ActivityGroupChannelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_group_channel is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYHOME: {
          if ("layout/activity_home_0".equals(tag)) {
            return new ActivityHomeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_home is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLOGIN: {
          if ("layout/activity_login_0".equals(tag)) {
            return new ActivityLoginBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMEDIAPLAYER: {
          if ("layout/activity_media_player_0".equals(tag)) {
            return new ActivityMediaPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_media_player is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYNEWGROUPCHANNEL: {
          if ("layout/activity_new_group_channel_0".equals(tag)) {
            return new ActivityNewGroupChannelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_new_group_channel is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYOPENTOK: {
          if ("layout/activity_open_tok_0".equals(tag)) {
            return new ActivityOpenTokBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_open_tok is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPHOTOPOSTARTICLE: {
          if ("layout/activity_photo_post_article_0".equals(tag)) {
            return new ActivityPhotoPostArticleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_photo_post_article is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPHOTOVIEWER: {
          if ("layout/activity_photo_viewer_0".equals(tag)) {
            return new ActivityPhotoViewerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_photo_viewer is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSEARCHMEMBER: {
          if ("layout/activity_search_member_0".equals(tag)) {
            return new ActivitySearchMemberBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_search_member is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSENDIMAGEPREVIEW: {
          if ("layout/activity_send_image_preview_0".equals(tag)) {
            return new ActivitySendImagePreviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_send_image_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYUPDATEUSERNICKNAME: {
          if ("layout/activity_update_user_nickname_0".equals(tag)) {
            return new ActivityUpdateUserNicknameBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_update_user_nickname is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFRIENDLIST: {
          if ("layout/fragment_friend_list_0".equals(tag)) {
            return new FragmentFriendListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_friend_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTGROUPCHANNELLIST: {
          if ("layout/fragment_group_channel_list_0".equals(tag)) {
            return new FragmentGroupChannelListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_group_channel_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTGROUPCHAT: {
          if ("layout/fragment_group_chat_0".equals(tag)) {
            return new FragmentGroupChatBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_group_chat is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTIMELINE: {
          if ("layout/fragment_timeline_0".equals(tag)) {
            return new FragmentTimelineBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_timeline is invalid. Received: " + tag);
        }
        case  LAYOUT_FRIENDLISTHEADER: {
          if ("layout/friend_list_header_0".equals(tag)) {
            return new FriendListHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for friend_list_header is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMFRIEND: {
          if ("layout/list_item_friend_0".equals(tag)) {
            return new ListItemFriendBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_friend is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMMEMBER: {
          if ("layout/list_item_member_0".equals(tag)) {
            return new ListItemMemberBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_member is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMSEARCHMEMBER: {
          if ("layout/list_item_search_member_0".equals(tag)) {
            return new ListItemSearchMemberBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_search_member is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the resource id is not in the lookup table, since every case above returns
    // or throws.
    return null;
  }

  /**
   * For several root views, null or empty input returns null, and for a known layout it only
   * checks that the first view has a tag, throwing if not; no case builds a binding here, so every
   * path that doesn't throw returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Same table lookup as the single-view overload, so unknown resource ids skip the tag check
    // and return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only views[0] is inspected; the length check above keeps this index in range.
      final Object tag = views[0].getTag();
      // As in the single-view overload, a missing tag on a known layout is an error rather than a
      // null result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse lookup from a root-view tag string to its layout resource id, with 0 standing for no
   * match.
   */
  @Override
  public int getLayoutId(String tag) {
    // Null is screened out before the HashMap lookup and given the same 0 as an unknown tag.
    if (tag == null) {
      return 0;
    }
    // Tags must match exactly; for example "layout/list_item_friend_0" gives
    // R.layout.list_item_friend, while "layout/list_item_friend" without the suffix gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // A missing key yields null from the map, which is turned into 0 here instead of failing on
    // auto-unboxing.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Names a binding variable id; only id 0 is registered, as "_all", matching BR._all.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id not registered, so callers receive null for every id
    // but 0.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a list holding one extra mapper, from the androidx base adapters library, which the
   * data binding library also consults for layouts and ids this class does not know.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single dependency added.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // A fresh instance is created on every call; nothing is cached here.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder for the variable-id names; as a nested static class it is initialized only when
   * convertBrIdToString first reads sKeys.
   */
  private static class InnerBrLookup {
    /**
     * Capacity 2 leaves room beyond the one entry put below.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * Holder for the tag-to-resource table, loaded the first time getLayoutId looks up a non-null
   * tag.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Initial capacity 23 rounds up to a 32-slot table with a 0.75 load threshold of 24, so all 23
     * tags fit without a resize.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(23);

    static {
      // Each tag string here must equal the one tested in the matching switch case of
      // getDataBinder, or a view tagged for a layout would map to one id but fail to bind.
      sKeys.put("layout/activity_account_setting_0", com.jaldenor.keep.R.layout.activity_account_setting);
      sKeys.put("layout/activity_article_post_0", com.jaldenor.keep.R.layout.activity_article_post);
      sKeys.put("layout/activity_blocked_members_list_0", com.jaldenor.keep.R.layout.activity_blocked_members_list);
      sKeys.put("layout/activity_friend_request_0", com.jaldenor.keep.R.layout.activity_friend_request);
      sKeys.put("layout/activity_group_channel_0", com.jaldenor.keep.R.layout.activity_group_channel);
      sKeys.put("layout/activity_home_0", com.jaldenor.keep.R.layout.activity_home);
      sKeys.put("layout/activity_login_0", com.jaldenor.keep.R.layout.activity_login);
      sKeys.put("layout/activity_media_player_0", com.jaldenor.keep.R.layout.activity_media_player);
      sKeys.put("layout/activity_new_group_channel_0", com.jaldenor.keep.R.layout.activity_new_group_channel);
      sKeys.put("layout/activity_open_tok_0", com.jaldenor.keep.R.layout.activity_open_tok);
      sKeys.put("layout/activity_photo_post_article_0", com.jaldenor.keep.R.layout.activity_photo_post_article);
      sKeys.put("layout/activity_photo_viewer_0", com.jaldenor.keep.R.layout.activity_photo_viewer);
      sKeys.put("layout/activity_search_member_0", com.jaldenor.keep.R.layout.activity_search_member);
      sKeys.put("layout/activity_send_image_preview_0", com.jaldenor.keep.R.layout.activity_send_image_preview);
      sKeys.put("layout/activity_update_user_nickname_0", com.jaldenor.keep.R.layout.activity_update_user_nickname);
      sKeys.put("layout/fragment_friend_list_0", com.jaldenor.keep.R.layout.fragment_friend_list);
      sKeys.put("layout/fragment_group_channel_list_0", com.jaldenor.keep.R.layout.fragment_group_channel_list);
      sKeys.put("layout/fragment_group_chat_0", com.jaldenor.keep.R.layout.fragment_group_chat);
      sKeys.put("layout/fragment_timeline_0", com.jaldenor.keep.R.layout.fragment_timeline);
      sKeys.put("layout/friend_list_header_0", com.jaldenor.keep.R.layout.friend_list_header);
      sKeys.put("layout/list_item_friend_0", com.jaldenor.keep.R.layout.list_item_friend);
      sKeys.put("layout/list_item_member_0", com.jaldenor.keep.R.layout.list_item_member);
      sKeys.put("layout/list_item_search_member_0", com.jaldenor.keep.R.layout.list_item_search_member);
    }
  }
}
