/*
 * Runs the start-light countdown as a layer. update() advances a stage counter and paint() draws
 * the lights for the current stage. When stage 4 begins the race is activated, and at stage 5 the
 * layer removes itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StartLights extends GameLayer
{

	private RaceTrack race;
	private Image lightsOffImage;
	private Image redLightImage;
	private Image greenLightImage;

	private final int lightsX = 15;
	private final int lightsY = 35;
	private final int redLightX = 22;
	private final int lightRowY = 41;
	private final int lightSpacing = 36;

	/*
	 * frame-Counter
	 */
	private int frameCounter = 0;
	/*
	 * Ampelphase: 0=alle Lampen aus, 1=drei rote Lichter, 2=zwei rote Lichter,
	 * 3=ein rotes Licht, 4=grünes Licht
	 */
	private int stage = 0;
	/**
	 * Starting at -1000 with +100 per tick, the first stage change comes after 19 ticks; each
	 * later one comes after 9 ticks, when the timer climbs from 0 to 900.
	 */
	private int stageTimerMs = -1000;
	private boolean goSoundPlayed = false;

	public StartLights(RaceTrack race)
	{

		this.race = race;
		lightsOffImage = GraphicsTools.loadImage("/ampel.png");
		redLightImage = GraphicsTools.loadImage("/rot.png");
		greenLightImage = GraphicsTools.loadImage("/gruen.png");
	}

	public void paint(Graphics g)
	{
		g.drawImage(lightsOffImage, lightsX, lightsY, g.TOP | g.LEFT);
		if (stage > 0)
		{
			// Played from paint, only the first time stage 1 is drawn.
			if (stage == 1 && !goSoundPlayed)
			{
				GameLoop.getEffects().playEffect(GameEffects.AMPEL_SOUND);
				goSoundPlayed = true;
			}
			// Stage 1 draws lights 0 to 2, stage 2 lights 1 to 2, stage 3 only light 2 and stage 4
			// none, with green instead.
			for (int i = stage - 1; i < 3; i++)
			{
				g.drawImage(redLightImage, redLightX + i * lightSpacing,
							lightRowY,
							g.TOP | g.LEFT);
			}
			if (stage > 3)
				g.drawImage(greenLightImage, 130, lightRowY, g.TOP | g.LEFT);
		}
	}

	public void update()
	{

		stageTimerMs += 100;
		if (stageTimerMs >= 900)
		{
			stageTimerMs = 0;
			stage++;
		}
		// stageTimerMs is 0 only on the tick the stage was just incremented, so activate() runs
		// once.
		if (stage == 4 && stageTimerMs == 0)
			race.activate();
		else if (stage > 4)
			GameLoop.removeObject(this);
	}
}
