package d0;

/**
 * A library type whose int-taking member IntValueTask (action 1) calls; the type it stands for is
 * not named anywhere in the sources, so only that member is declared.
 */
public interface b_2 {
    void g(int value);
}
