// The mapper DataBindingUtil loads by name; it hands every layout lookup to the app's own mapper.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.jaldenor.keep.DataBinderMapperImpl());
  }
}
