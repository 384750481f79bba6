/*
 * RxJava mapping step that takes the user-answers DAO flowing through the stream and returns the
 * result of inserting the one answer captured when this function was built.
 */
package app.ui.handlers;

import com.talvario.ixviria.api.model.UserAnswerModel;
import com.talvario.ixviria.dao.UserAnswersDao;
import com.talvario.ixviria.ui.QuestionsFragment;

import io.reactivex.functions.Function;

public final class InsertAnswerFunction implements Function {
    public final UserAnswerModel answer;

    public InsertAnswerFunction(UserAnswerModel userAnswerModel) {
        this.answer = userAnswerModel;
    }

    @Override
    public final Object apply(Object value) {
        UserAnswerModel userAnswerModel = this.answer;
        UserAnswersDao dao = (UserAnswersDao) value;
        String tag = QuestionsFragment.TAG;
        return dao.insert(userAnswerModel);
    }
}
