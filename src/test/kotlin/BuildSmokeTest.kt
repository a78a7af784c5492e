import kotlin.test.Test
import kotlin.test.assertNotNull
class BuildSmokeTest { @Test fun builds() { assertNotNull(com.selvivia.bsparse.BSParseK()) } }
