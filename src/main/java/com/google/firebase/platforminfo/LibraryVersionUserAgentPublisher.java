/*
 * Builds a user-agent string of library versions. The set injected by the component container is
 * formatted once, in the constructor. On each getUserAgent call, versions held by the global
 * registrar are formatted and appended after a space.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionUserAgentPublisher implements UserAgentPublisher {

    // Library versions formatted once at construction
    private final String formattedVersions;

    private final GlobalLibraryVersionRegistrar registrar;

  LibraryVersionUserAgentPublisher(Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar registry){
    this.formattedVersions = toUserAgent(libraryVersions);
    this.registrar = registry;
  }

  public static Component<UserAgentPublisher> component() {
    Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    // The factory passes the injected LibraryVersion set together with the registrar from
    // GlobalLibraryVersionRegistrar.getInstance().
    builder.factory(container -> new LibraryVersionUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
    return builder.build();
  }

  @Override
  public String getUserAgent(){
    // The registrar is read on every call, so versions registered after construction still appear.
    // When it holds none, the constructor's string is returned with no trailing space. For
    // example, injected {a/1, b/2} and registered {c/3} give "a/1 b/2 c/3".
    if (registrar.getRegisteredVersions().isEmpty()) {
        return formattedVersions;
    } else {
        return formattedVersions + " " + toUserAgent(registrar.getRegisteredVersions());
    }
  }

    /**
     * Takes a set of versions and creates a String object formatted as:
     * [library]/[version] [library]/[version]...
     */
    private static String toUserAgent(Set<LibraryVersion> versions) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iterator = versions.iterator();
        while (iterator.hasNext()) {
            LibraryVersion libraryVersion = iterator.next();
            builder.append(libraryVersion.getLibraryName())
              .append('/')
              .append(libraryVersion.getVersion());
            // The space is added only when another entry follows, so there is never a trailing
            // space, and an empty set yields "".
            if(iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

}
