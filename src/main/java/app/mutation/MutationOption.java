package app.mutation;

import java.util.List;

public record MutationOption(String label, List<String> details, Mutation mutation) {}
