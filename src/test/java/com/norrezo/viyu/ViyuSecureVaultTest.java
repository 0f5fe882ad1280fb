package com.norrezo.viyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViyuSecureVaultTest {
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        ctx = RuntimeEnvironment.getApplication();
        // The tests read this file directly, expecting the vault's stored strings under their
        // plain keys.
        prefs = ctx.getSharedPreferences("viyu_vault_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void saveStoresCiphertextAndLoadGivesTextBack() {
        assertTrue(ViyuSecureVault.save(ctx, "pin", "1234"));
        String stored = prefs.getString("pin", null);
        assertNotNull(stored);
        assertNotEquals("1234", stored);
        // The plaintext must be absent from the decoded bytes as well as from the Base64 text.
        assertFalse(new String(Base64.decode(stored, Base64.NO_WRAP)).contains("1234"));
        assertEquals("1234", ViyuSecureVault.load(ctx, "pin"));
    }

    @Test
    public void removeMakesLoadGiveNull() {
        assertTrue(ViyuSecureVault.save(ctx, "pin", "1234"));
        ViyuSecureVault.remove(ctx, "pin");
        assertNull(ViyuSecureVault.load(ctx, "pin"));
        assertFalse(prefs.contains("pin"));
    }

    @Test
    public void keyNeverSavedLoadsNull() {
        assertNull(ViyuSecureVault.load(ctx, "never"));
    }

    @Test
    public void alteredStoredValueLoadsNull() {
        assertTrue(ViyuSecureVault.save(ctx, "nota", "hola"));
        byte[] raw = Base64.decode(prefs.getString("nota", null), Base64.NO_WRAP);
        // Flipping the low bit of the last stored byte must make load return null, not wrong text.
        raw[raw.length - 1] ^= 1;
        prefs.edit().putString("nota", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        assertNull(ViyuSecureVault.load(ctx, "nota"));
    }

    @Test
    public void failedSaveGivesFalseAndStoresNothing() {
        // Null is the failing input: save must return false and leave no entry.
        assertFalse(ViyuSecureVault.save(ctx, "nota", null));
        assertFalse(prefs.contains("nota"));
    }
}
