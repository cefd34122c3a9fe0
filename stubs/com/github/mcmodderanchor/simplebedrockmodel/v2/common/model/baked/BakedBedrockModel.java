// Stand-in for the bedrock-model library's BakedBedrockModel: a loaded model that hands out runtime instances.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;

public class BakedBedrockModel {
    public BakedModelInstance createInstance() {
        return new BakedModelInstance(this);
    }
}
