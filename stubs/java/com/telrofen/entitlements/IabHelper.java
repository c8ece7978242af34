// Stand-in for the Play Store's in-app billing service (its client helper): no store is reachable here.
package com.telrofen.entitlements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A store that sells nothing on this device: setup succeeds, the account owns no purchase, the
 * catalogue details (price) of the products come from stubs/productos.txt, and every purchase flow
 * fails. Listeners are answered on the main looper, never after dispose().
 */
public class IabHelper {

	private static final String TAG = "IabHelper";
	private static final String CATALOGO = "stubs/productos.txt";
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	/**
	 * What the store's account owns: empty. Only test code of this package adds to it, to start a
	 * job behind the purchase check.
	 */
	static final List<Purchase> comprasDePrueba = new ArrayList<Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean descartado;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		responder(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void dispose() {
		descartado = true;
		handler.removeCallbacksAndMessages(null);
	}

	/** The stand-in starts no store activity, so no result is ever its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult resultado = leerCatalogo().containsKey(sku)
				? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "This device's store takes no payments (sku " + sku + ")")
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable (sku " + sku + ")");
		responder(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(resultado, null);
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventario = inventario(true, null, null);
		responder(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventario);
			}
		});
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		return inventario(querySkuDetails, moreSkus, null);
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
			throws IabException {
		return inventario(querySkuDetails, moreItemSkus, moreSubsSkus);
	}

	/**
	 * The purchases owned and, when asked, the details of those and of the skus named: "inapp"
	 * products among moreItemSkus, subscriptions among moreSubsSkus.
	 */
	private Inventory inventario(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
		Inventory inventario = new Inventory();
		Map<String, SkuDetails> catalogo = leerCatalogo();
		for (Purchase compra : comprasDePrueba) {
			inventario.agregarCompra(compra);
			if (querySkuDetails && catalogo.containsKey(compra.getSku())) {
				inventario.agregarDetalles(catalogo.get(compra.getSku()));
			}
		}
		if (querySkuDetails) {
			agregarDetalles(inventario, catalogo, moreItemSkus, "inapp");
			agregarDetalles(inventario, catalogo, moreSubsSkus, "subs");
		}
		return inventario;
	}

	private static void agregarDetalles(Inventory inventario, Map<String, SkuDetails> catalogo, List<String> skus, String tipo) {
		if (skus == null) {
			return;
		}
		for (String sku : skus) {
			SkuDetails detalles = catalogo.get(sku);
			if (detalles != null && detalles.tipo.equals(tipo)) {
				inventario.agregarDetalles(detalles);
			}
		}
	}

	private void responder(final Runnable respuesta) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!descartado) {
					respuesta.run();
				}
			}
		});
	}

	/** The store's catalogue: tab-separated sku, type, price (and title); lines starting with # are comments. */
	private static Map<String, SkuDetails> leerCatalogo() {
		Map<String, SkuDetails> catalogo = new LinkedHashMap<String, SkuDetails>();
		try (BufferedReader lector = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(CATALOGO)), StandardCharsets.UTF_8))) {
			String linea;
			while ((linea = lector.readLine()) != null) {
				String[] campos = linea.split("\t");
				if (linea.startsWith("#") || campos.length < 3) {
					continue;
				}
				catalogo.put(campos[0], new SkuDetails(campos[0], campos[1], campos[2]));
			}
		} catch (IOException e) {
			Log.w(TAG, "Sin catalogo " + CATALOGO, e);
		}
		return catalogo;
	}
}
