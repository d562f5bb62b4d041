package com.google.firebase.i;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements h {

    // Library versions formatted once at construction
    private final String a;

    private final d_2 b;

  c_2(Set<f_2> libraryVersions, d_2 registry){
    // The injected set is formatted once here, while the registry set is read again on every call.
    this.a = a(libraryVersions);
    this.b = registry;
  }

  public static com.google.firebase.components.d_2<h> b() {
    com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(h.class);
    builder.a(n.c(f_2.class));
    builder.a(container -> new c_2(container.b(f_2.class), d_2.b()));
    return builder.a();
  }

  @Override
  public String a(){
    // Registry entries go after the fixed part, joined by one space, so none appear when the
    // registry is empty.
    if (b.a().isEmpty()) {
        return a;
    } else {
        return a + " " + a(b.a());
    }
  }

    /**
     * Takes a set of versions and creates a String object formatted as:
     * [library]/[version] [library]/[version]...
     */
    private static String a(Set<f_2> versions) {
        StringBuilder builder = new StringBuilder();
        Iterator<f_2> iterator = versions.iterator();
        while (iterator.hasNext()) {
            f_2 libraryVersion = iterator.next();
            builder.append(libraryVersion.a())
              .append('/')
              .append(libraryVersion.b());
            // The space goes only between entries, so there is no trailing space and an empty set
            // gives "". For example, {a/1, b/2} gives "a/1 b/2".
            if(iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

}
