package app.mutation;

import java.util.List;

/** The result of a run on one device; with several devices it carries one option each. */
public record Mutation(
    String runId, String deviceId, String title, List<MutationOption> options, List<Break> caught, List<Break> survived) {
  public Mutation selectOption(MutationOption option) {
    return option.mutation();
  }
}
