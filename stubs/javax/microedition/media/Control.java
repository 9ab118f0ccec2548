// Stand-in for the phone's media engine (JSR-135), for MicroEmulator: a silent device.
package javax.microedition.media;

public interface Control
{
}
