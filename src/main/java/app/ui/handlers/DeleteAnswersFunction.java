/*
 * Maps the user-answers DAO arriving as the RxJava stream value to the result of deleting the
 * answers whose ids were captured at construction.
 */
package app.ui.handlers;

import com.talvario.ixviria.dao.UserAnswersDao;
import com.talvario.ixviria.ui.FinishQuestionsFragment;

import io.reactivex.functions.Function;

import java.util.List;

public final class DeleteAnswersFunction implements Function {
    public final List ids;

    public DeleteAnswersFunction(List list) {
        this.ids = list;
    }

    @Override
    public final Object apply(Object value) {
        List list = this.ids;
        UserAnswersDao dao = (UserAnswersDao) value;
        String tag = FinishQuestionsFragment.TAG;
        return dao.deleteItemByIds(list);
    }
}
