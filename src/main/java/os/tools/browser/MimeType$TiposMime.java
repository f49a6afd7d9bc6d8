package os.tools.browser;

/**
 * Tipos MIME representa las cabeceras de identificación de un objeto Fileroot
 * a nivel de GUI para asignar posteriormente los iconos
 */
public enum MimeType$TiposMime {
	/**
	 * Categories that MimeType$structTiposMime entries map MIME patterns onto.
	 */
	T_UNKNOWN, T_SCRIPT, T_ELF, T_FOLDER, T_AUDIO, T_IMAGE, T_VIDEO, T_APK, T_COMPRESS, T_UNDEFINED
}
