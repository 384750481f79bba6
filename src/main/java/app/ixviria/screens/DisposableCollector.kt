/*
 * Consumer that casts each received item to Disposable and adds it to the rewards fragment's
 * disposables, so subscriptions can be cleared together with that fragment.
 */
package app.ixviria.screens

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * Used to collect all returned disposables
 */
class DisposableCollector<T>(val rewardsFragment: RewardsFragment): Consumer<Any> {
    override fun accept(disposable: Any) {
        rewardsFragment.disposables.add(disposable as Disposable)
    }
}
