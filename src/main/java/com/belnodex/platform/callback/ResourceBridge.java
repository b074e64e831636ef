package com.belnodex.platform.callback;

/**
 * Interfaccia per risolvere un identificatore in un oggetto presso una fonte conosciuta.
 */
public interface ResourceBridge {
	/**
	 * Risoluzione di una chiave in un oggetto.
	 * 
	 * @param key
	 *            Identificatore di un oggetto presso la fonte dati.
	 * @return Oggetto presso la fonte dati.
	 */
	public Object lookup(String key);

	public void select(String key);

	public void openSection(String key);

	public void clear();
}
