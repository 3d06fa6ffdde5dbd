package brilato.records;

/**
 * Where a user's head is and how it is turned, in the robot's frame.
 */
public class Head extends Record {

    public Location location = new Location();

    public Rotation rotation = new Rotation();
}
