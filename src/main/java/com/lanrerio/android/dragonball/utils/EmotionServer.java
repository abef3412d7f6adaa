/*
 * Loads the paired emoticon text and icon arrays from resources once, into a process-wide
 * singleton, and then turns emoticon text inside messages into inline images. The constructor
 * fills emotionTexts first. getIconResIds then reads the icon array and builds both the icon id
 * list and emotionList. buildPattern and buildTextToIconResIdMap derive the matching regex and the
 * text-to-icon lookup from those. addEmotionSpans scans text with the regex, looks each match up
 * in the map, decodes the drawable and attaches an ImageSpan over the matched characters.
 */
package com.lanrerio.android.dragonball.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionServer {

    private static final String TAG = EmotionServer.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so the application instance must already exist by the
     * first getInstance call, because the constructor reads resources through it.
     */
    private static final EmotionServer INSTANCE = new EmotionServer();

    private ArrayList<Emotion> emotionList;

    private String[] emotionTexts;

    private ArrayList<Integer> emotionIconResIds;

    private Pattern pattern;

    HashMap<String, Integer> emotionTextToIconResIdMap;

    /**
     * The order of steps matters: emotionList and emotionTexts must exist before getIconResIds
     * fills them by index, and the map needs emotionIconResIds. The two resource arrays are paired
     * by index and need equal lengths.
     */
    private EmotionServer() {
        emotionList = new ArrayList();
        Context context = DragonBallApplication.getInstance();
        emotionTexts = context.getResources().getStringArray(R.array.emotion_texts);

        emotionIconResIds = getIconResIds(context);

        pattern = buildPattern();

        emotionTextToIconResIdMap = buildTextToIconResIdMap();
    }

    public static EmotionServer getInstance() {
        return INSTANCE;
    }

    private ArrayList<Integer> getIconResIds(Context context) {
        ArrayList<Integer>  iconIds= new ArrayList<Integer>();
        TypedArray ar = context.getResources().obtainTypedArray(R.array.emotion_icons);
        for(int index = 0; index < ar.length(); ++index) {
            // Entries that are not resource references fall back to R.drawable.e00.
            int iconId = ar.getResourceId(index, R.drawable.e00);
            iconIds.add(iconId);
            emotionList.add(new Emotion(iconId,emotionTexts[index]));
        }
        ar.recycle();
        return iconIds;
    }

    private Pattern buildPattern() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');

        int N = emotionTexts.length;
        for (int i = 0; i < N; i++) {
            String s = emotionTexts[i];
            // Quoting makes regex characters in emoticon text match literally. Alternatives are
            // tried in array order, so if one text is a prefix of a later one, the earlier and
            // shorter text wins at that position.
            s = Pattern.quote(s);
            sb.append(s);
            sb.append('|');
        }
        // replace the x| with a ). Are there cases where there is no emoticons? If
        // so, we have problem
        sb.replace(sb.length() - 1, sb.length(), ")");

        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }
    private HashMap<String,Integer> buildTextToIconResIdMap(){
        HashMap<String,Integer> emotionTextToIconResIdMap = new HashMap<String,Integer>();
        for(int index = 0;index < emotionTexts.length; ++index){
            String key = emotionTexts[index];
            Integer value = emotionIconResIds.get(index);
            // If a text appears twice, it keeps the icon of its last occurrence.
            emotionTextToIconResIdMap.put(key, value);
        }
        return emotionTextToIconResIdMap;
    }

    private int getEmotionResource(String atext) {
        Integer i = emotionTextToIconResIdMap.get(atext);

        // -1 marks a text with no icon, and addEmotionSpans skips it.
        return i==null?-1:i;
    }

    public ArrayList<EmotionServer.Emotion> getEmotionList(){
        return emotionList;
    }

    public static class Emotion {
        private int drawableId;

        private String text;

        public Emotion(int drawableId, String text) {
            this.drawableId = drawableId;
            this.text = text;
        }

        public int getDrawableId() {
            return drawableId;
        }

        public String getText() {
            return text;
        }
    }
    /**
     * Returns null for null input. Otherwise it returns a SpannableStringBuilder copy whose
     * characters are unchanged but whose emoticon matches are covered by image spans.
     */
    public CharSequence addEmotionSpans(CharSequence text,boolean isZoom) {
        if (text==null) {
            return null;
        }
        Context context = DragonBallApplication.getInstance();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {

            String sbstr = matcher.group();
            // Whitespace and periods are removed from the match before the exact, case-sensitive
            // map lookup. A result missing from the map adds no span.
            sbstr = sbstr.replaceAll("[\\s.]","");
            int emotionRes = getEmotionResource(sbstr);

            if (emotionRes != -1 && context.getResources() != null) {

                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), emotionRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed decode skips only this match, and scanning continues with the next
                    // one.
                    continue;
                }

                if (bitmap != null && isZoom){
                    float scaleX = 1.2f;
                    float scaleY = 1.2f;
                    bitmap = ImageUtil.resizeBitmap(bitmap, scaleX, scaleY);
                }

                ImageSpan span = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE);
                int start = matcher.start();
                int end = matcher.end();
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the match outside the
                // image span.
                builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
