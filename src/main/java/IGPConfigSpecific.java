/**
 * Static switches read at run time. They are not final, so code may change them after start-up.
 */
class IGPConfigSpecific
{
	static boolean  removeSelectSoftkey		= false; // Used to remove select softkey : true / false ;
	static boolean  removeBackSoftkey		= false; // Used to remove back softkey : true / false ;
	static boolean  softkeyOKOnLeft			= true;  // Used to put OK softkey on : true - left, false - right ;
	static int		softkeyXOffsetFromBorders = 0;	 // Used for customized position of softkeys ;
	static boolean	removeArrowLabels		= false; // Used to remove arrow labels on horizontal softkeys : true / false ;
	static int	    loadType				= 0;
	static boolean	useRedFonts				= true;
	static boolean	useDetailedBackgrounds	= true;  // if false will use less detailed backgrounds ;
	static boolean	createImageOffsetBug	= false;
	static boolean	useUTF8Encoding			= true;
	static int		platformRequestType		= 1;
	static boolean	useLongSleepAfterPlatformRequest = false;
	static boolean	destroyApplicationAfterPlatformRequest = false;
	static boolean	exitIGPAfterPlatformRequest = false;
	static boolean	isTouchScreen			= true;
	static boolean	enableBlackBerry		= false;
	static boolean  usePressOKInsteadOfPress5 = false;
	static boolean useAnchorPoints = true;
	static boolean useAlphaBanners = true;
}
