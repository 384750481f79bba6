package com.talvario.sdk.types;

import java.util.List;

/**
 * The driving tips get_tips answers with, in the order they are shown.
 */
public class DrivingTips extends AppServerResponse {
    public List<DrivingTip> tips;

    public DrivingTips(List<DrivingTip> tips) {
        this.tips = tips;
    }

    /** The number of tips; 0 when there are none. */
    public int size() {
        return tips == null ? 0 : tips.size();
    }

    @Override
    public String toString() {
        return "DrivingTips [tips=" + tips + ", " + super.toString() + "]";
    }
}
