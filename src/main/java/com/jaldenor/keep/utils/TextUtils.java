/*
 * Builds a display title for a group channel from its members' nicknames and computes lowercase
 * hex MD5 digests of strings. The title code takes the current user's id from the SendBird client
 * when one is logged in, otherwise from the stored user JSON, and leaves that user out.
 */
package com.jaldenor.keep.utils;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.Member;
import com.sendbird.android.SendBird;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class TextUtils {

    public static String getGroupChannelTitle(GroupChannel groupChannel) {
        List<Member> members = groupChannel.getMembers();
        String currentUserId = PreferenceUtils.getUserId();
        if (SendBird.getCurrentUser() != null)
            currentUserId = SendBird.getCurrentUser().getUserId();

        // A channel with fewer than two members, including the current user, gets the fixed title
        // "No Members".
        if (members.size() < 2 || currentUserId == null) {
            return "No Members";
        }

        int count = 0;
        int maxCount = 10;
        if (members.size() == 2) {  // one-to-one chat
            StringBuffer memberNickNames = new StringBuffer();
            for (Member member : members) {
                if (member.getUserId().equals(currentUserId)) {
                    continue;
                }
                memberNickNames.append(", " + member.getNickname());
            }

            // Each name is added with a leading ", ", and delete(0, 2) removes the first one:
            // members "me" and "Ann" give ", Ann", then "Ann".
            return memberNickNames.delete(0, 2).toString();
        } else {// group chat
            StringBuffer memberNickNames = new StringBuffer();
            for (Member member : members) {
                if (member.getUserId().equals(currentUserId)) {
                    continue;
                }

                count++;
                memberNickNames.append(", " + member.getNickname());
                // Stops after ten names other than the current user's, so larger channels show
                // only the first ten in member order.
                if (count >= maxCount)
                    break;
            }

            return memberNickNames.delete(0, 2).toString();
        }
    }

    public static String generateMD5(String str) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // getBytes uses the platform's default charset, so the digest depends on that encoding;
        // the result is 16 bytes, which gives 32 hex characters.
        md.update(str.getBytes());
        byte[] bytes = md.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // & 0xFF reads the signed byte as unsigned, so -1 becomes 255 and prints as "ff"; a byte
            // below 16 keeps its leading zero, so 10 prints as "0a".
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }

        return sb.toString();
    }
}
