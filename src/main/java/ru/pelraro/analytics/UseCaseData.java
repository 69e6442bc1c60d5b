/*
 * Record of one logged step: the step, the part id it was logged with, and the wall-clock time in
 * milliseconds at logging; it has no setters.
 */
package ru.pelraro.analytics;

public class UseCaseData {
    private UseCase mUseCase;
    private String mPartId;
    private long mTimeStamp;

    public UseCaseData(UseCase useCase, String partId, long timeStamp) {
        mUseCase = useCase;
        mPartId = partId;
        mTimeStamp = timeStamp;
    }

    public UseCase getUseCase() {
        return mUseCase;
    }

    public String getPartId() {
        return mPartId;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Equal only when timestamp, use case and part id all match, with two nulls counted as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UseCaseData that = (UseCaseData) o;

        return mTimeStamp == that.mTimeStamp
                && !(mUseCase != null ? !mUseCase.equals(that.mUseCase) : that.mUseCase != null)
                && !(mPartId != null ? !mPartId.equals(that.mPartId) : that.mPartId != null);
    }

    @Override
    public int hashCode() {
        int result = mUseCase != null ? mUseCase.hashCode() : 0;
        result = 31 * result + (mPartId != null ? mPartId.hashCode() : 0);
        // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (mTimeStamp ^ (mTimeStamp >>> 32));
        return result;
    }
}
