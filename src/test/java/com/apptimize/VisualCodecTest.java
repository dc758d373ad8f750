/*
 * Runs three codecs under Robolectric and checks what each gives back. The colour codec is sent
 * through a full round trip. The state-list converter is written, and its read is expected to
 * fail. The gravity accessor is written and read through a ResolverKey. Each test builds a real
 * Android object, passes it through the converter or key, and asserts on the JSON or view that
 * comes out.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Colours, state-list drawables and gravity converted to their JSON form and read back. */
@RunWith(RobolectricTestRunner.class)
public class VisualCodecTest {

    @Test
    public void colourIsWrittenAndReadInFourChannels() throws Exception {
        // Alpha 51 gives exactly 51 / 255 = 0.2, the fraction asserted below. Red 255, green 0 and
        // blue 102 all differ from 51, so the read-back shows each of them replaced.
        int color = Color.argb(51, 255, 0, 102);
        JSONObject json = DrawableConverter.colors.serialize(color);
        // the four channel keys are blank, so the object keeps only the last: alpha, as a fraction of 255
        assertEquals(1, json.length());
        assertEquals(0.2, json.getDouble(""), 1e-9);
        // read back, every channel reads that value: alpha comes back, the colour channels take it too
        assertEquals(Color.argb(51, 51, 51, 51), (int) DrawableConverter.colors.deserialize(json));
    }

    @Test
    public void stateListIsWrittenButNotReadBackUnderBlankKeys() throws Exception {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable tries its states in the order they were added. An empty state set
        // matches any state, so it goes last as the fallback.
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.RED));
        states.addState(new int[0], new ColorDrawable(Color.BLUE));
        StateListDrawableConverter converter = new StateListDrawableConverter(new BitmapCache());
        JSONObject json = converter.serialize(new StateListDescriptor(null, states, new ArrayList<int[]>()));

        // each state's set and drawable share the blank key: the drawable, put last, is what is kept
        JSONObject pressed = json.getJSONArray("").getJSONObject(0).getJSONObject("");
        assertEquals(DrawableConverter.COLOR, pressed.getString(DrawableConverter.TYPE));
        // Color.RED is opaque, so the expected fraction is 255 / 255.0 = 1.0; this checks the kept
        // drawable's alpha, not its hue.
        assertEquals(Color.alpha(Color.RED) / 255.0, pressed.getJSONObject(DrawableConverter.COLOR).getDouble(""), 1e-9);
        try {
            // The read must throw JSONException; reaching fail() means the read no longer breaks.
            converter.deserialize(json);
            fail();
        } catch (JSONException expected) {
            // the state set is looked for where the drawable is
        }

        // the drawable codec itself reads back what it writes
        DrawableHolder blue = DrawableConverter.DEFAULT.deserialize(DrawableConverter.DEFAULT.serialize(DrawableHolder.of(new ColorDrawable(Color.BLUE))));
        // Only alpha is compared, because the colour codec returns alpha in every channel, as the
        // first test shows.
        assertEquals(Color.alpha(Color.BLUE), Color.alpha(((ColorDrawable) blue.toDrawable(null)).getColor()));
    }

    @Test
    public void gravityAccessorChangesOnlyTheVerticalBits() throws Exception {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // END and TOP sit in separate gravity bit groups, so the horizontal bits must survive a
        // vertical write.
        text.setGravity(android.view.Gravity.END | android.view.Gravity.TOP);
        ReflectiveAccessor<Integer, TextView> gravity = new TextViewGravityAccessor(null);
        ResolverKey<Integer, Integer, TextView> key = ResolverKey.create("gravity", ResolverType.STANDARD, TypeSpec.of(Integer.class), gravity);
        // The write replaces only the vertical group, so END | TOP becomes END | BOTTOM.
        key.write(text, android.view.Gravity.BOTTOM);
        assertEquals(android.view.Gravity.END | android.view.Gravity.BOTTOM, text.getGravity());
        // The read masks out the horizontal bits, so it returns BOTTOM alone rather than END |
        // BOTTOM.
        assertEquals(android.view.Gravity.BOTTOM, key.read(text));
    }
}
