/*
 * Connects export, NFC and storage flows. It generates PDF or export files and turns their names
 * into content URIs under the pro or regular provider, chosen by app flavor. It also starts the
 * NFC encoding activity with credentials encoded in advance. Each save opens the CredentialStore
 * and closes it again around the work.
 */
package com.privavia.msafe.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.privavia.msafe.AppFlavor;
import com.privavia.msafe.PdfContentProvider;
import com.privavia.msafe.activities.EncodeToNFCTagActivity;
import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.credentials.CredentialCache;
import com.privavia.msafe.credentials.CredentialStore;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.util.List;

/**
 * Helpers for exporting, sharing, NFC encoding and saving credentials.
 */
public class ShareHelper {
    /**
     * PdfExporter returns a name without an extension, so ".pdf" is added here.
     */
    public static Uri buildPdfUri(Activity activity, List<Credential> credentials) throws DocumentException, IOException {
        String fileName = PdfExporter.createPdf(activity, credentials);

        String contentUri = ((AppFlavor.isPro()) ? PdfContentProvider.Companion.getProContentUri() : PdfContentProvider.Companion.getContentUri()).toString();
        return Uri.parse(contentUri + fileName + ".pdf");
    }

    public static Uri buildExportUri(Activity activity, List<Credential> credentials, ExportFormat format) {
        // exportToFile already returns the name with its extension, so nothing is added.
        String fileName = ExportHelper.exportToFile(activity, credentials, format);

        String contentUri = ((AppFlavor.isPro()) ? PdfContentProvider.Companion.getProContentUri() : PdfContentProvider.Companion.getContentUri()).toString();
        return Uri.parse(contentUri + fileName);
    }

    /**
     * The full encodings are built first, because later steps clear the username and then the
     * title on the caller's own object. Afterward that credential holds only its password and url.
     * The NFC activity receives four variants: version 2 without url, and version 0 as full,
     * service plus password, and password only.
     */
    public static void startSingleNfcEncoding(Activity activity, Credential credential) {
        String encoded = CredentialCodec.encodeVersion2(credential, false);
        String encodedNoBase64 = CredentialCodec.encodeVersion0(credential);
        // clearing fields one by one yields the service+password and password-only variants
        credential.setUsername("");
        String encodedServiceAndPassword = CredentialCodec.encodeVersion0(credential);
        credential.setTitle("");
        String encodedPassword = CredentialCodec.encodeVersion0(credential);
        Intent intent = new Intent(activity, EncodeToNFCTagActivity.class);
        intent.putExtra("ENCODED_CONTENTS", encoded);
        intent.putExtra("ENCODED_CONTENTS_NO_BASE64", encodedNoBase64);
        intent.putExtra("ENCODED_PASSWORD_NO_BASE64", encodedPassword);
        intent.putExtra("ENCODED_SERVICE_AND_PASSWORD_NO_BASE64", encodedServiceAndPassword);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * A single id loads its credential, from the in-memory cache when the vault is temporarily
     * opened and otherwise from a store opened only for the read, and then encodes it here. get(0)
     * throws if no credential matches. Any other count, including zero ids, is passed to the
     * activity as the raw id array.
     */
    public static void startNfcEncoding(Activity activity, String[] ids, boolean temporarlyOpened) {
        if(ids.length == 1) {
            Credential credential;
            CredentialStore credentialStore = new CredentialStore(activity);
            if(temporarlyOpened) {
                credential = CredentialCache.INSTANCE.findByIds(ids).get(0);
            } else {
                credentialStore.open();
                credential = credentialStore.getCredentials(ids).get(0);
                credentialStore.close();
            }

            startSingleNfcEncoding(activity, credential);
        } else {
            Intent intent = new Intent(activity, EncodeToNFCTagActivity.class);
            intent.putExtra("MULTIPLE_CONTENTS", ids);
            intent.putExtra("TEMPORARY", temporarlyOpened);
            activity.startActivityForResult(intent, 1);
        }
    }

    public static void saveCredential(Activity activity, Credential credential) {
        // An id of -1 marks a credential that is not stored yet, so it is inserted. Any other id
        // is updated.
        long id = credential.getId();
        CredentialStore credentialStore = new CredentialStore(activity);
        credentialStore.open();
        if(id!=-1) {
            credentialStore.updateCredential(credential);
        } else {
            credentialStore.insertCredential(credential);
        }
        credentialStore.close();
    }

    /**
     * Unlike saveCredential, this inserts every entry whatever its id, with one store opening for
     * the whole list.
     */
    public static void saveEntries(Activity activity, List<Credential> credentials) {
        CredentialStore store = new CredentialStore(activity);
        store.open();
        for (Credential credential : credentials) {
            store.insertCredential(credential);
        }
        store.close();
    }
}
