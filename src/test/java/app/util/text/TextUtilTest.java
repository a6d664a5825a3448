/*
 * Checks three TextUtil helpers against text built from the objects' own toString(), so the
 * expected strings follow whatever those print.
 */
package app.util.text;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class TextUtilTest {

    @Test
    public void buildsDiagnosticTexts() throws Exception {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager layout = new LinearLayoutManager(view.getContext());
        view.setLayoutManager(layout);
        // Expected: the builder's text, one space, the view, then adapter, layout and context,
        // each after a comma; with no adapter set, adapter shows as null.
        assertEquals("Item count: " + view + ", adapter:null, layout:" + layout + ", context:" + view.getContext(),
                TextUtil.appendViewInfo(view, TextUtil.newBuilder("Item count:")));

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<a><b/></a>"));
        // Moves the parser onto the start tag of a, so its position description names a real
        // place.
        parser.next();
        // The suffix follows the position directly, with no separator added.
        assertEquals(parser.getPositionDescription() + " here",
                TextUtil.appendParserPosition(parser, TextUtil.newBuilder(""), " here"));

        Fragment fragment = new Fragment();
        TextUtil.logFragment(TextUtil.newBuilder("Shown: "), fragment, "Screens");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Screens").get(0);
        // logFragment logs the builder's text followed directly by the fragment, under the given
        // tag and at DEBUG level, as ShadowLog records it.
        assertEquals("Shown: " + fragment, item.msg);
        assertEquals(android.util.Log.DEBUG, item.type);
    }
}
