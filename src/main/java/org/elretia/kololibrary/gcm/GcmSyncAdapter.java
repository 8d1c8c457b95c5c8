/*
 * Runs as an Android sync adapter that uploads pending measurement data through GcmService.
 * onPerformSync starts and binds the service, waits briefly for the binding callback to fill the
 * volatile gcmService field, then calls doSync and unbinds. doSync checks connectivity and login,
 * then fetches the preferred assignment and the server's measurement types. It creates any
 * required types the server lacks from locally built definitions, and repeats story syncing with
 * growing delays while uploads stay pending. Failures are reported back to the service as
 * authentication or account-setup problems.
 */
package org.elretia.kololibrary.gcm;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.galvedor.android.measurements.model.Assignment;
import com.galvedor.android.measurements.model.MeasurementType;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;

import org.ccci.gto.android.common.api.ApiException;
import org.ccci.gto.android.common.api.InvalidSessionApiException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GcmSyncAdapter extends AbstractThreadedSyncAdapter {

	Logger logger = LoggerFactory.getLogger(GcmSyncAdapter.class);
	private HashMap<String, MeasurementType> measurementTypes;
	private List<String> measurementTypePermLinkStubs;
	/**
	 * Written by the service connection callback on another thread and polled by the sync thread,
	 * hence volatile.
	 */
	private volatile GcmService gcmService;

	public GcmSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Only the connect callback acts: it stores the bound service, and a disconnect leaves the
	 * last reference in place.
	 */
	private final ServiceConnection gcmServiceConnection = new ServiceConnection() {
		public final void onServiceDisconnected(ComponentName className) {
		}

		public final void onServiceConnected(ComponentName className, IBinder service) {
			GcmService.LocalBinder binder = (GcmService.LocalBinder) service;
			GcmSyncAdapter.this.gcmService = binder.getService();
		}
	};

	@Override
	public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		logger.info("onPerformSync()");
		Context context = getContext();
		Intent i = new Intent(context, GcmService.class);
		context.startService(i);
		try {
			context.bindService(i, this.gcmServiceConnection, Context.BIND_AUTO_CREATE);
			int c = 0;
			// Polls at most 100 times with 30 ms sleeps, so the wait for the binding is capped at
			// about 3 seconds. If the callback has not fired by then, the sync is skipped.
			while (c < 100 && this.gcmService == null) {
				Thread.sleep(30);
				c++;
			}
			if (this.gcmService != null) {
				doSync();
			} else {
				logger.error("Unable to connect to GcmService");
			}
		} catch (InterruptedException e) {
			logger.error("Thread Interrupted waiting for service", e);
		} finally {
			// Unbinding in finally releases the binding on every path, including timeout and
			// interruption.
			getContext().unbindService(this.gcmServiceConnection);
		}
	}

	/**
	 * Returns false at once, without any failure callbacks, when the service is missing, offline
	 * or logged out. Otherwise the result is the success of the first phase and then of the last
	 * sync pass.
	 */
	private final boolean doSync() {
		logger.info("doSync()");
		boolean syncAttempted = false;
		int delay = 500;
		boolean success = true;
		boolean isLoggedIn = true;
		List<MeasurementType> serverMeasurementTypes = null;
		Assignment assignment = null;
		String ministryId = null;
		if (this.gcmService == null) {
			logger.error("Unable to sync: GcmService is null.");
			return false;
		}
		if (!this.gcmService.isOnline()) {
			logger.error("Unable to sync: User is offline.");
			return false;
		}
		if (!this.gcmService.isLoggedIn()) {
			logger.error("Unable to sync: User is not logged in.");
			return false;
		}
		GcmApiClient gcmApi = this.gcmService.getGcmApi();
		// This first phase decides whether the upload loop runs at all. A null assignment or any
		// API error leaves success false, and an invalid session also marks the user as logged
		// out.
		try {
			assignment = this.gcmService.getOrCreatePreferredAssignment();
			if (assignment != null) {
				ministryId = assignment.getMinistryId();
				serverMeasurementTypes = gcmApi.getMeasurementTypes(ministryId);
				// Fills the field through the lazy getter so the loop below has the required stubs
				// to iterate.
				measurementTypePermLinkStubs = getMeasurementTypePermLinkStubs();
			} else {
				logger.error("Couldn't get assignment.");
				success = false;
			}
		} catch (InvalidSessionApiException e) {
			logger.error("Calling GCM API", e);
			isLoggedIn = false;
			success = false;
		} catch (ApiException e) {
			logger.error("Calling GCM API", e);
			success = false;
		}
		if (success) {
			// Each pass recomputes success, so the final result reflects only the latest attempt.
			// The loop ends when the service reports no pending upload or the wait is interrupted.
			while (this.gcmService.hasUploadTaskPending()) {
				try {
					if (serverMeasurementTypes != null) {
						// Make sure the required Measures are created:
						for (String stub : measurementTypePermLinkStubs) {
							boolean measurementTypeExists = false;
							for (MeasurementType measurementType:serverMeasurementTypes) {
								// Server stubs are matched case-insensitively against the required
								// ones.
								if (stub.equalsIgnoreCase(measurementType.getPermLinkStub())) {
									measurementTypeExists = true;
									break;
								}
							}
							if (!measurementTypeExists) {
								// Definitions come from the local map keyed by perm link stub. An
								// unrecoverable create error stops creating the remaining types
								// for this pass, but the story sync below still runs.
								MeasurementType cms = getMeasurementTypesForUpload().get(stub);
								if (gcmApi.createMeasurementType(cms, ministryId) == GcmApiClient.PostResult.UNRECOVERABLE_ERROR) {
									logger.error("Unable to create MeasurementType");
									break;
								}
							}
						}
						// read again, so that the types just created count as existing on the next pass
						serverMeasurementTypes = gcmApi.getMeasurementTypes(ministryId);
						success = this.gcmService.syncStoryInfo(serverMeasurementTypes, assignment);
					} else {
						logger.error("Unable to get Measurement Type from Global Registry");
					}
				} catch (org.ccci.gto.android.common.api.InvalidSessionApiException e) {
					success = false;
					logger.error("Getting measurements", e);
					isLoggedIn = false;
				} catch (ApiException e) {
					success = false;
					logger.error("Getting measurements", e);
				}
				try {
					// Try again with an exponential backoff of up to 24 hours
					if (this.gcmService.hasUploadTaskPending()) {
						// Delay starts at 500 ms and doubles before every wait, so waits run 1 s,
						// 2 s, 4 s and so on. After seventeen doublings the delay is 500 × 2^17 =
						// 65,536,000 ms; the next doubling exceeds the 86,400,000 ms cap, which
						// then holds.
						delay = Math.min(delay * 2, 86400000);
						logger.trace("Stories in Queue after Sync. Retrying in {} milliseconds.", delay);
						Thread.sleep(delay);
					}
				} catch (InterruptedException e) {
					logger.error("Interrupted while waiting to retry", e);
					// the sync was cancelled: stop retrying
					break;
				}
			}
			syncAttempted = true;
		}
		if (success) {
			logger.info("Sync done!");
		} else {
			logger.error("Sync failed!");
			if (!isLoggedIn) {
				logger.error("Authentication failure");
				this.gcmService.onAuthenticationFailure();
			}
			// false only when the initial assignment or type lookup failed. An invalid session also
			// triggers onAuthenticationFailure.
			if (!syncAttempted) {
				logger.error("Account not set up");
				this.gcmService.onAccountNotSetUp();
			}
		}
		return success;
	}

	/**
	 * Lazily creates the list of stubs the ministry must have. These match the ids in
	 * KoloMeasurements and the keys of getMeasurementTypesForUpload.
	 */
	public final List<String> getMeasurementTypePermLinkStubs() {
		if (measurementTypePermLinkStubs == null) {
			measurementTypePermLinkStubs = Lists.newArrayList(
					"build_holyspirit",
					"win_conversation",
					"win_indivdecision"
			);
		}
		return measurementTypePermLinkStubs;
	}

	/**
	 * Builds the three local MeasurementType definitions once, keyed by their perm link stubs, and
	 * caches them. A JSONException discards the partial map and returns null, so the next call
	 * tries again.
	 */
	public final HashMap<String, MeasurementType> getMeasurementTypesForUpload() {
		if (measurementTypes == null) {
			measurementTypes = new HashMap<>();
			try {
				JSONObject jsonObj;
				MeasurementType cm;

				jsonObj = new JSONObject();
				jsonObj.put("perm_link_stub", "build_holyspirit");
				jsonObj.put("name", "Presenting the Holy Spirit");
				jsonObj.put("description", "Number of people with whom the ministry of the Holy Spirit was presented and given and opportunity to respond whether face to face or online.");
				jsonObj.put("section", MeasurementType.Section.BUILD.toString());
				jsonObj.put("column", MeasurementType.Column.FAITH.toString());
				jsonObj.put("sort_order", 99);
				logger.debug("MeasurementType: {}", jsonObj.toString(2));
				cm = MeasurementType.fromJson(jsonObj, "");
				measurementTypes.put(cm.getPermLinkStub(), cm);

				jsonObj = new JSONObject();
				jsonObj.put("perm_link_stub", "win_conversation");
				jsonObj.put("name", "Presenting the Gospel");
				jsonObj.put("description", "Number of people to whom the gospel was presented in personal interaction, whether face to face or online, with an opportunity to respond.");
				jsonObj.put("section", MeasurementType.Section.WIN.toString());
				jsonObj.put("column", MeasurementType.Column.FAITH.toString());
				jsonObj.put("sort_order", 99);
				logger.debug("MeasurementType: {}", jsonObj.toString(2));
				cm = MeasurementType.fromJson(jsonObj, "");
				measurementTypes.put(cm.getPermLinkStub(), cm);

				jsonObj = new JSONObject();
				jsonObj.put("perm_link_stub", "win_indivdecision");
				jsonObj.put("name", "Number of new believers");
				jsonObj.put("description", "The number of people who have become believers after the gospel presentation.");
				jsonObj.put("section", MeasurementType.Section.WIN.toString());
				jsonObj.put("column", MeasurementType.Column.FAITH.toString());
				jsonObj.put("sort_order", 99);
				logger.debug("MeasurementType: {}", jsonObj.toString(2));
				cm = MeasurementType.fromJson(jsonObj, "");
				measurementTypes.put(cm.getPermLinkStub(), cm);

			} catch (JSONException e) {
				e.printStackTrace();
				measurementTypes = null;
			}
		}
		return measurementTypes;
	}
}
