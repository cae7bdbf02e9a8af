/*
 * Checks internet reachability off the UI thread with a timed TCP connect, then reports the result
 * on the UI thread to the creating context if it implements OnEvent.
 */
package com.veltetra.meshview;

import android.content.Context;
import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;

class InternetCheck extends AsyncTask<Void, Void, Boolean> {

	private int m_timeout_ms;
	private OnEvent m_activity;

	InternetCheck(Context context, int timeout_ms){
		m_timeout_ms = timeout_ms;
		try {
			// A context that is not an OnEvent leaves m_activity null, so the result is dropped.
			m_activity = (OnEvent) context;
		} catch (ClassCastException ignored) {}
	}

	// Connectivity is assumed if a TCP connection to a public DNS server succeeds in time
	@Override
	protected Boolean doInBackground(Void... voids) {
		try {
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress("8.8.8.8", 53), m_timeout_ms);
			sock.close();
			return true;
		} catch (Exception ignored) {}
		// Any failure, including a timeout, counts as offline.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean value){
		if (m_activity != null) {
			m_activity.OnInternetCheckDone(value);
		}
	}
}
