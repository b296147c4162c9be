/*
 * Callback a host activity implements to receive named requests from fragments.
 */
package com.selvilia.oteklibrary2;

import android.os.Bundle;

public interface DataPassListener {
	public void passData(String strComponentName, String strDataName, String strDataValue, String strDataType, Bundle arguments);
}
