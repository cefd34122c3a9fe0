// Stand-in for the bedrock-model library's BakedModelInstance: one runtime copy of a baked bedrock model.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;

public class BakedModelInstance {
    private final BakedBedrockModel model;

    public BakedModelInstance(BakedBedrockModel model) {
        this.model = model;
    }
}
