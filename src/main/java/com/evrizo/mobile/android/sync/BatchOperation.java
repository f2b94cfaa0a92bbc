package com.evrizo.mobile.android.sync;

import java.util.ArrayList;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Collects phone-book operations and applies them in one batch.
 */
public class BatchOperation {
    private static final String TAG = BatchOperation.class.getName();

    private final ContentResolver resolver;
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        this.resolver = resolver;
    }

    public int size() {
        return operations.size();
    }

    public void add(ContentProviderOperation cpo) {
        operations.add(cpo);
    }

    /**
     * Applies the queued operations and always empties the queue, so that back references of the
     * next batch count from zero.
     */
    public void execute() {
        if (operations.size() == 0) {
            return;
        }
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            Log.e(TAG, "Batch failed", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Batch failed", e);
        }
        operations.clear();
    }
}
