/*
 * Drives the vault end to end: each key=value pair from the entries property is saved and at once
 * loaded, with both results printed. Once every pair has been saved, each key is removed and
 * loaded again.
 */
package com.norrezo.viyu;

import android.content.Context;

import androidkeystore.AndroidKeyStoreStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, no test: runs the vault under Robolectric on the entries given as
 * -Dentries="key=value,key=value" and prints what save, load and remove do.
 */
@RunWith(RobolectricTestRunner.class)
public class ViyuSecureVaultExample {
    @Test
    public void run() {
        AndroidKeyStoreStandIn.install();
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> keys = new ArrayList<>();
        for (String entry : System.getProperty("entries", "").split(",")) {
            // An unset property yields one empty string from split, and ",," yields empty pieces;
            // both are skipped.
            if (entry.isEmpty()) continue;
            // Splitting at the first '=' keeps later ones in the value: "a=b=c" saves "b=c" under
            // a. An entry with no '=' saves an empty value.
            String[] kv = entry.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            keys.add(kv[0]);
            System.out.println("save " + kv[0] + " -> " + ViyuSecureVault.save(ctx, kv[0], value));
            System.out.println("load " + kv[0] + " -> " + ViyuSecureVault.load(ctx, kv[0]));
        }
        for (String key : keys) {
            ViyuSecureVault.remove(ctx, key);
            System.out.println("after remove, load " + key + " -> " + ViyuSecureVault.load(ctx, key));
        }
    }
}
