// injectedappsdk
