/**
 * Holds the game's German user-interface texts as public static fields that other code reads
 * directly; the class is abstract and declares no methods, so it serves only as a namespace.
 */
public abstract class GameStrings
{
	public static String backLabel = "Zurück";
	public static String okLabel = "Ok";

	public static String enterNamesPrompt = "Namen eingeben";
	public static String highscoreTitle = "Highscore";
	public static String menuLabel = "Menü";
	/**
	 * Ends in a space so a value can be appended directly; qualifyTimePrefix and worldRecordPrefix
	 * follow the same pattern.
	 */
	public static String versionPrefix = "Version: ";

	public static String accelerationLabel = "Beschleunigung";
	public static String topSpeedLabel = "Höchstgeschwindigkeit";
	public static String cornerHandlingLabel = "Kurvenverhalten";
	/**
	 * Indexed by rating 0..2; longer arrays need matching callers.
	 */
	public static String[] ratingSymbols = { "+", "+ +", "+ + +" };

	/**
	 * Each \n puts the next credit on its own line.
	 */
	public static String creditsText = "© Beispiel Studio\n\n" +
			"Published by\nMuster Verlag\n" +
			"www.publisher.example\n\n" +
			"Developed by Nordlicht Team\nwww.developer.example";


	/**
	 * Paragraphs are separated by \n\n. A width-wrapping reader such as TextPanel's single-string
	 * constructor ends a line at each \n and turns the second one into an empty line. Every other
	 * break comes from the available width.
	 */
	public static String helpText =
			"Stelle dich der ultimativen Herausforderung und steuere Max " +
			"Muster, den 1. offiziellen Weltmeister im Einer-Wok, durch drei unterschiedliche " +
			"Qualifikationsfahrten durch mörderische Eiskanäle hin zum Wok-Wahnsinn - der " +
			"finalen Bahn zur WOK WM!\n\nNur mit der richtigen Technik wird es dir " +
			"gelingen, das finale Rennen zu gewinnen und den Weltrekord zu knacken. " +
			"Eine gute Kurvenlage und vor allem die Auswahl des richtigen Woks sind " +
			"Bedingung für ein gutes Rennen.\n\nVorsicht vor verirrten Schneemännern. " +
			"Sie kosten Geschwindigkeit, wenn du mit ihnen kollidierst. Ölflaschen " +
			"helfen Dir, deinen Wok auf Geschwindigkeit zu bringen. Und merke dir: " +
			"Es gibt nur eine Sünde - Feigheit!\n\nFunktionen:\nWok steuern mit LINKS " +
			"und RECHTS. Bremsen mit AB.";

	public static String qualifyTimePrefix = "Qualifikationszeit: ";
	public static String qualifyTimeMissed = "Qualifikationszeit nicht erreicht";
	public static String worldRecordPrefix = "Weltrekord: ";
}
