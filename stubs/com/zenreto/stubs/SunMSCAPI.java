/*
 * Registers a provider whose Windows-MY keystore answers aliases, certificates, chains and keys
 * from a PKCS12 file read at load time; every other call throws.
 */
package com.zenreto.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the Windows certificate store (provider SunMSCAPI, type Windows-MY) that holds the
 * USB token, a device this machine lacks. It hands on to the JDK's PKCS12 keystore, read from the
 * file named by the system property "zenreto.token" (default stubs/token.p12, password "123456"),
 * and, as the Windows store does, ignores the password that the caller passes.
 */
public class SunMSCAPI extends Provider {
	private static final char[] PASSWORD = "123456".toCharArray();

	public SunMSCAPI() {
		super("SunMSCAPI", "1.0", "Windows-MY stand-in");
		put("KeyStore.Windows-MY", WindowsMy.class.getName());
	}

	public static class WindowsMy extends KeyStoreSpi {
		private KeyStore store;

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			try (InputStream in = new FileInputStream(System.getProperty("zenreto.token", "stubs/token.p12"))) {
				store = KeyStore.getInstance("PKCS12");
				store.load(in, PASSWORD);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			try {
				return store.aliases();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			try {
				return store.getCertificate(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return store.getCertificateChain(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password)
				throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return store.getKey(alias, PASSWORD);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		// The program only reads the store: the members below are not called.
		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Unlike the real Windows-MY store, which answers containsAlias, size and the entry-type
		 * queries, this stub throws for them, so KeyStore.containsAlias or size fails here.
		 */
		@Override
		public boolean engineContainsAlias(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
