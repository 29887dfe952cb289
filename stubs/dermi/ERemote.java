/* Stand-in for DERMI's ERemote: marks the interfaces whose calls go through a remote reference. */
package dermi;

public interface ERemote {
}
