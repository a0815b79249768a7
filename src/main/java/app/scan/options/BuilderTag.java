package app.scan.options;

// Tag type of the package-private builder constructors; never instantiated.
final class BuilderTag {
   private BuilderTag() {
   }
}
