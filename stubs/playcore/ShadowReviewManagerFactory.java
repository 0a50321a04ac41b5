/*
 * FakeReviewManager shows no review dialog, and its request and launch both succeed at once.
 */
package playcore;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store's review service under Robolectric, named in robolectric.properties:
 * the factory hands out the review library's own FakeReviewManager, so the whole review flow runs
 * with no Play Store. A device build uses the real ReviewManagerFactory.
 */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
