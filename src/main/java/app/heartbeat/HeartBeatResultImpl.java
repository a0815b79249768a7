/*
 * Immutable holder behind HeartBeatResult.create that rejects null fields and gives value-based
 * equality, hashing and text.
 */
package app.heartbeat;

import java.util.List;

final class HeartBeatResultImpl extends HeartBeatResult {
    private final String userAgent;
    private final List usedDates;

    HeartBeatResultImpl(String str, List list) {
        // Null is refused here so that equals and hashCode can call methods on both fields without
        // checks; the message names the missing field.
        if (str == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = str;
        if (list == null) {
            throw new NullPointerException("Null usedDates");
        }
        this.usedDates = list;
    }

    @Override // app.heartbeat.HeartBeatResult
    public List usedDates() {
        return this.usedDates;
    }

    @Override // app.heartbeat.HeartBeatResult
    public String userAgent() {
        return this.userAgent;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares against any HeartBeatResult through its accessors, so another subclass with the
        // same user agent and equal list is equal too.
        if (!(obj instanceof HeartBeatResult)) {
            return false;
        }
        HeartBeatResult heartBeatResult = (HeartBeatResult) obj;
        return this.userAgent.equals(heartBeatResult.userAgent()) && this.usedDates.equals(heartBeatResult.usedDates());
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Mixes both field hashes with the constant 1000003, so two results with equal fields
        // always produce the same hash.
        return (((this.userAgent.hashCode() ^ 1000003) * 1000003) ^ this.usedDates.hashCode());
    }

    @Override // java.lang.Object
    public String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
