/*
 * Holds a license type and an expiration timestamp in epoch milliseconds, where zero means the
 * license cannot expire; there are no setters.
 */
package net.eldador.llama.cria.android.util.licensing;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * License definition
 */
public final class License {

	private LicenseType type;
	private long expirationTS;

	public License(LicenseType type, long expirationTS) {
		this.type = type;
		this.expirationTS = expirationTS;
	}

	public final LicenseType getType() {
		return this.type;
	}

	public final long getExpirationTS() {
		return this.expirationTS;
	}

	public final boolean canExpire() {
		return this.expirationTS != 0;
	}

	/**
	 * Compares against the current wall-clock time in milliseconds.
	 */
	public final boolean isExpired() {
		return System.currentTimeMillis() > this.expirationTS;
	}

	/**
	 * Returns "expires on " plus the timestamp formatted as month/day/year in the default time
	 * zone, or "does not expire" when the timestamp is zero.
	 */
	public final String getExpirationDate() {
		return (this.canExpire()) ? "expires on "
				+ new SimpleDateFormat("MM/dd/yyyy").format(
						new Date(this.getExpirationTS())).toString()
				: "does not expire";
	}
}
