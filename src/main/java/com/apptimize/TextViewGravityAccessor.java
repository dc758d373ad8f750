/*
 * Reads and writes only the vertical part of a TextView's gravity, leaving the horizontal bits
 * alone. getValue masks the current gravity with Gravity.VERTICAL_GRAVITY_MASK, and setValue
 * clears those bits before setting the masked input. getMethod looks up a public TextView method
 * by the stored name taking one int, and getValueClass reports TextView as the target type.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class TextViewGravityAccessor implements ReflectiveAccessor<Integer, TextView> {
    private static final String methodName = decode("");

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 55;
                    break;
                case 1:
                    mask = 58;
                    break;
                case 2:
                    mask = 104;
                    break;
                case 3:
                    mask = 96;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private TextViewGravityAccessor() {
    }

    @Override // com.apptimize.ReflectiveAccessor
    public Class<TextView> getValueClass() {
        return TextView.class;
    }

    @Override // com.apptimize.ReflectiveAccessor
    public Method getMethod() throws NoSuchMethodException {
        // Integer.TYPE is primitive int, so only a method taking int matches;
        // NoSuchMethodException propagates if there is none.
        return TextView.class.getMethod(methodName, Integer.TYPE);
    }

    @Override // com.apptimize.ReflectiveAccessor
    public void setValue(TextView textView, Integer gravity) {
        // For a current LEFT|TOP (0x33) and input CENTER_VERTICAL (0x10): 0x33 & ~0x70 gives 0x03,
        // and 0x03 | 0x10 gives 0x13, which is LEFT|CENTER_VERTICAL. Horizontal bits in the input
        // are dropped, and a null input fails on unboxing.
        textView.setGravity((textView.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | (gravity & Gravity.VERTICAL_GRAVITY_MASK));
    }

    @Override // com.apptimize.ReflectiveAccessor
    public Integer getValue(TextView textView) {
        return textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }

    TextViewGravityAccessor(EmptyHolder marker) {
        this();
    }
}
