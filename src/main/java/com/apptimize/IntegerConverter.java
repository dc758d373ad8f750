/*
 * Converter between a plain Integer and an IntegerModel: deserialize wraps the value with a null
 * first argument, and serialize reads it back through getValue.
 */
package com.apptimize;

public class IntegerConverter implements Converter<Integer, IntegerModel> {
    @Override
    public IntegerModel deserialize(Integer value) {
        return new IntegerModel(null, value);
    }

    @Override
    public Integer serialize(IntegerModel model) {
        return model.getValue();
    }

    @Override
    public Class<Integer> getSourceClass() {
        return Integer.class;
    }

    @Override
    public Class<IntegerModel> getTargetClass() {
        return IntegerModel.class;
    }
}
