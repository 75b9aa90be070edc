/*
 * Checks emoji handling without the custom application class. EmojiconSpanUtil is expected to turn
 * only known emoji texts into ImageSpans. EmojiconAdapter must load a cell's icon from a file
 * path, and it may do so asynchronously. EaseEmojiconMenu must lay the default set out on one page
 * and report an emoji key or the final delete key to its listener.
 */
package com.calroria.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.widget.GridView;
import android.widget.ImageView;

import com.calroria.R;
import com.calroria.ui.widget.adapter.EmojiconAdapter;
import com.calroria.ui.widget.emojicon.EaseEmojiconMenu;
import com.calroria.ui.widget.emojicon.EaseEmojiconMenuBase;
import com.calroria.util.EaseEmojicon;
import com.calroria.util.EmojiconDefaults;
import com.calroria.util.EmojiconGroup;
import com.calroria.util.EmojiconSpanUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Emoji texts drawn as images in text, and the emoji panel's keys. */
@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    @Test
    public void spansKnownEmojiOnly() {
        // Offsets: "好" is 0, "[微笑]" covers 1–4, "[哈哈]" 5–8 and "[大笑]" 9–12; spans are expected at
        // 1 and 9, so "[哈哈]" is the text that is not matched.
        Spannable text = EmojiconSpanUtil.createEmojiSpannable(RuntimeEnvironment.getApplication(), "好[微笑][哈哈][大笑]");
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        List<Integer> starts = new ArrayList<Integer>();
        for (ImageSpan span : spans) {
            starts.add(text.getSpanStart(span));
        }
        // getSpans gives no order, so the starts are sorted before comparing.
        Collections.sort(starts);
        assertEquals(Arrays.asList(1, 9), starts);
    }

    @Test
    public void cellShowsAnIconGivenByItsFile() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "custom.png");
        // The path is relative to the working directory, so the test must run from the module
        // root; the copy puts a real PNG at an absolute path.
        Files.copy(Paths.get("src/main/res/drawable/ee_2.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Resource id 0 leaves the file path as the only source of the icon.
        EaseEmojicon emojicon = new EaseEmojicon(0, "[自定义]");
        emojicon.setIconName(png.getPath());
        EmojiconAdapter adapter = new EmojiconAdapter(RuntimeEnvironment.getApplication(), 0,
                Collections.singletonList(emojicon), EaseEmojicon.Type.NORMAL);
        final ImageView icon = (ImageView) adapter.getView(0, null, null).findViewById(R.id.iv_expression);
        // The icon may load off the main thread, so the test waits until a BitmapDrawable is set.
        ChatStand.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return icon.getDrawable() instanceof BitmapDrawable;
            }
        });
    }

    @Test
    public void panelReportsEmojiAndDelete() {
        EaseEmojiconMenu menu = new EaseEmojiconMenu(RuntimeEnvironment.getApplication());
        menu.init(Collections.singletonList(new EmojiconGroup(R.drawable.ee_1, Arrays.asList(EmojiconDefaults.getData()))));
        final List<String> heard = new ArrayList<String>();
        menu.setEmojiconMenuListener(new EaseEmojiconMenuBase.EaseEmojiconMenuListener() {
            @Override
            public void onExpressionClicked(EaseEmojicon emojicon) {
                heard.add(emojicon.getEmojiText());
            }

            @Override
            public void onDeleteImageClicked() {
                heard.add("delete");
            }
        });
        ViewPager pager = (ViewPager) menu.getChildAt(0);
        assertEquals(1, pager.getAdapter().getCount());
        GridView grid = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        int keys = grid.getAdapter().getCount();
        // One key per default emoji plus one delete key, all on the single page.
        assertEquals(EmojiconDefaults.getData().length + 1, keys);
        // Position 1 should report data[1]'s text; the last position, keys - 1, is the delete key.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, keys - 1, keys - 1);
        assertEquals(Arrays.asList(EmojiconDefaults.getData()[1].getEmojiText(), "delete"), heard);
    }
}
