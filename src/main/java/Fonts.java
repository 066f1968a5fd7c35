import javax.microedition.lcdui.Font;

/**
 * The three fonts that GameCanvas creates, set by BaseScreen's constructor.
 */
final class Fonts
{
	static Font normal;
	static Font small;
	static Font ticker;
}
