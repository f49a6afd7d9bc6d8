package os.tools.browser;

/**
 * Button chosen in the alert: positive, neutral or negative.
 */
public enum  AutoRW_RO_Manager$AlertResponse{
	BRICK,
	SAFE,
	CANCEL;
}
