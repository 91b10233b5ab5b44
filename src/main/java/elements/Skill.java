package elements;

/**
 * One mission of MissionLoader: its level is the step the story has reached.
 */
public final class Skill {

    public int level = 0;
}
