/*
 * Holds one reward tier: min and max bounds, whether it was achieved, and its value.
 */
package com.talvario.ixviria.api.model

data class AchievableReward (var min : Int,var max:Int,var achieved:Boolean,val rewardValue :Int) {
}
