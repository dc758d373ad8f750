/*
 * Visitor that merges the metadata of each ExperimentTargeting node it visits into the supplied
 * builder, in visit order. All other node types keep the DefaultVisitor behaviour, and the
 * SdkParameters passed in is only stored.
 */
package com.apptimize;

class SdkParametersCollector extends DefaultVisitor {
    final ConfigBuilder newSdkParametersBuilder;
    final SdkParameters sdkParameters;

    SdkParametersCollector(SdkParameters sdkParameters_, ConfigBuilder builder) {
        super();
        int i = SdkParameters.counter;
        this.sdkParameters = sdkParameters_;
        this.newSdkParametersBuilder = builder;
        if (Log2.debugFlag != 0)
            SdkParameters.counter = i + 1;
    }

    @Override
    public boolean visitExperimentTargeting(ExperimentTargeting targeting) {
        int i = SdkParameters.counter;
        // Every targeting node adds to the same builder, so metadata from several nodes
        // accumulates into one result.
        this.newSdkParametersBuilder.merge(targeting.getMetadata());
        if(i != 0) Log2.debugFlag++;
        return true;
    }

}
