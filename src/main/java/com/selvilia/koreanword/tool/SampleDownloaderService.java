package com.selvilia.koreanword.tool;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Service that performs background APK Expansion file downloads.
 */
public class SampleDownloaderService extends DownloaderService {
	
	// You must use the public key belonging to your publisher account
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return SampleAlarmReceiver.class.getName();
	}

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
}
