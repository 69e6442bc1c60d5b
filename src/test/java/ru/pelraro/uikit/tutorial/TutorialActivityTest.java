/*
 * Launches TutorialActivity through Robolectric and checks that its font views hold the typefaces
 * TypefaceLoader returns. The FontTextView gets Roboto-Regular. In the toolbar's five-entry
 * Spinner, the row at position 2 is a HighlightedTextView in Roboto-Bold with the highlighted_text
 * color, while row 0 keeps normal_text.
 */
package ru.pelraro.uikit.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypefaceLoader;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.uikit.view.HighlightedTextView;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void fontViewsGetTheirFaces() {
        TutorialActivity activity = Robolectric.setupActivity(TutorialActivity.class);
        // Child 0 of android.R.id.content is the inflated layout root, and the test expects the
        // FontTextView at index 1 of it.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        FontTextView text = (FontTextView) content.getChildAt(1);
        assertNotNull(text.getTypeface());
        // assertSame needs TypefaceLoader to return the very instance the view holds for the same
        // asset path, not an equal copy.
        assertSame(TypefaceLoader.getTypeface(activity, "fonts/Roboto-Regular.ttf"), text.getTypeface());

        // The toolbar's platform list highlights its third row in the bold face.
        Spinner platforms = find((Toolbar) activity.findViewById(R.id.toolbar), Spinner.class);
        assertEquals(5, platforms.getAdapter().getCount());
        // A null convertView makes the adapter build a new row for position 2.
        HighlightedTextView row = (HighlightedTextView) platforms.getAdapter().getDropDownView(2, null, platforms);
        assertEquals("Symbian", row.getText().toString());
        assertSame(TypefaceLoader.getTypeface(activity, "fonts/Roboto-Bold.ttf"), row.getTypeface());
        assertEquals(activity.getResources().getColor(R.color.highlighted_text), row.getCurrentTextColor());
        TextView other = (TextView) platforms.getAdapter().getDropDownView(0, null, platforms);
        assertEquals(activity.getResources().getColor(R.color.normal_text), other.getCurrentTextColor());
    }

    /**
     * A depth-first search that returns the first child of the type, testing each child before its
     * subtree, and null when nothing matches. A subgroup that holds a match is searched twice.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                return find((ViewGroup) child, type);
            }
        }
        return null;
    }
}
