/*
 * Shared stateless RxJava Action for the questions flow. Running it only reads the
 * QuestionsFragment tag and changes no state.
 */
package app.ui.handlers;

import com.talvario.ixviria.ui.QuestionsFragment;

import io.reactivex.functions.Action;

public final class QuestionsTagRunnable implements Action {
    public static final QuestionsTagRunnable instance = new QuestionsTagRunnable();

    @Override
    public final void run() {
        String tag = QuestionsFragment.TAG;
    }
}
