package com.apptimize;

import android.widget.TextView;

import java.lang.reflect.Method;

class TextViewGravityAccessor extends ViewAccessor {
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

    @Override // com.apptimize.ViewAccessor
    public Class<TextView> getViewType() {
        return TextView.class;
    }

    @Override // com.apptimize.ViewAccessor
    public Method getGravityMethod() throws NoSuchMethodException {
        return TextView.class.getMethod(methodName, Integer.TYPE);
    }

    @Override // com.apptimize.ViewAccessor
    public void setGravity(TextView textView, Integer num) {
        ViewAccessor.applyGravity(textView, num.intValue(), 112);
    }

    @Override // com.apptimize.ViewAccessor
    public Integer getGravity(TextView textView) {
        return Integer.valueOf(textView.getGravity() & 112);
    }

    TextViewGravityAccessor(ViewAccessorFactory viewAccessorFactory) {
        this();
    }
}
