/*
 * Empty ReviewFlowListener that the presenter wraps in review-flow success and failure listeners.
 */
package survey.presenter;

import survey.ReviewFlowListener;

public class ReviewCallback implements ReviewFlowListener {
}
