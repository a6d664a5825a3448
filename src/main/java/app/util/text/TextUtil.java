/*
 * Static helpers that build debug text. Several of them append to a StringBuilder the caller
 * supplies.
 */
package app.util.text;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

public class TextUtil {
    /**
     * Appends the view, its adapter, its layout manager and its context. The builder is modified,
     * and its whole content, including any earlier text, is returned.
     */
    public static String appendViewInfo(RecyclerView view, StringBuilder sb){
        return sb.append(" ").append(view)
                .append(", adapter:").append(view.getAdapter())
                .append(", layout:").append(view.getLayoutManager())
                .append(", context:").append(view.getContext()).toString();
    }
    public static StringBuilder newBuilder(String text){
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        return sb;
    }
    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String append){
        return sb.append(parser.getPositionDescription()).append(append).toString();
    }
    /**
     * Appends the fragment's string form and logs the entire builder at debug level under the
     * given tag. The caller's builder keeps the appended text.
     */
    public static void logFragment(StringBuilder sb, Fragment fragment, String tag){
        sb.append(fragment);
        Log.d(tag, sb.toString());
    }
}
