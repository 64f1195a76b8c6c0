// Backend stand-in: the seed data of the stand-in of the app's backend (which can't be had here):
// four invented public-domain-style books with their readable text and one audiobook (its chapters'
// words are what the recording says; AudioRoutes.kt makes the sound), two authors, one reader
// account without a password, and a bookstore of two stores. Store layouts are written as the
// client's JSON (models.Bookstore, BookstoreContent, BookstoreSidebarSection, BookstoreTarget).
package stubs.server

class SeedAuthor(val id: String, val slug: String, val name: String, val biography: String, val color: Int)

class Chapter(val title: String, val paragraphs: List<String>)

/** One book in one form (epub or audio). Prices are models.Price.Store JSON; nobody owns the book at first. */
class SeedBook(
    val formId: String,
    val bookId: String,
    val slug: String,
    val title: String,
    val authorIds: List<String>,
    val description: String,
    val published: Long,
    val pages: Int,
    val prices: List<Map<String, Any>>,
    val sample: Boolean,
    val color: Int,
    val chapters: List<Chapter>,
    val publisher: String = "Lanternhouse Press",
    val language: String = "en",
    val isbn: String? = null,
    val tags: List<String> = emptyList(),
    val formType: String = "epub",
)

/** A store: header texts, its sidebar and content as JSON, and the form ids its footer lists. */
class SeedStore(
    val id: String,
    val slug: String,
    val title: String,
    val description: String,
    val color: Int,
    val sidebar: List<Map<String, Any>>,
    val content: List<Map<String, Any>>,
    val footerForms: List<String>?,
)

object Seed {
    const val ROOT_STORE_ID = "store-home"

    val authors = listOf(
        SeedAuthor(
            "author-merriweather", "ada-merriweather", "Ada Merriweather",
            "Ada Merriweather (1849-1921) wrote novels and letters about the coast and the valleys of her home county.",
            0x2E5E8C,
        ),
        SeedAuthor(
            "author-fenwick", "tobias-fenwick", "Tobias Fenwick",
            "Tobias Fenwick (1831-1899) was a ship's clerk, traveller and maker of almanacs.",
            0x8C5A2E,
        ),
    )

    val books = listOf(
        SeedBook(
            "form-lantern", "book-lantern", "the-lantern-keepers-daughter", "The Lantern Keeper's Daughter",
            listOf("author-merriweather"),
            "On a rock at the edge of the sea, a girl keeps her father's light burning through the longest winter of her life.",
            published = -2_461_449_600, pages = 148,
            prices = listOf(mapOf("method" to "free", "key" to "free")),
            sample = true, color = 0x1F4E79, isbn = "9780000000011", tags = listOf("sea", "classic"),
            chapters = listOf(
                Chapter(
                    "I. The Light on Gull Point",
                    listOf(
                        "The lighthouse on Gull Point stood a mile from the village, on a rock that the sea covered twice a day. Martha Crane had lived in it for all of her fourteen years.",
                        "Every evening at dusk her father climbed the hundred and twelve steps with a can of oil, and every evening Martha climbed behind him, counting them aloud.",
                        "\"A light that goes out,\" he told her, \"is worse than no light at all, for the ships have learned to trust it.\"",
                    ),
                ),
                Chapter(
                    "II. A Ship in the Fog",
                    listOf(
                        "In the first week of December the fog came in and did not lift. Her father took a fever, and the climbing fell to Martha alone.",
                        "On the third night she heard a bell out on the water, slow and uncertain, and she knew that a ship was feeling its way along the reef.",
                        "She trimmed the wick, polished the glass with her sleeve, and stayed at the lamp until the grey morning showed her the ship, safe in the harbour.",
                    ),
                ),
            ),
        ),
        SeedBook(
            "form-salt-islands", "book-salt-islands", "a-voyage-to-the-salt-islands", "A Voyage to the Salt Islands",
            listOf("author-fenwick"),
            "A clerk's account of eleven months at sea, of trade winds, salt pans and the people who live by them.",
            published = -3_029_529_600, pages = 212,
            prices = listOf(mapOf("method" to "publisher-credits", "key" to "credits-3", "amount" to 3, "publisher_currency" to "lanternhouse")),
            sample = true, color = 0x3C7A5A, isbn = "9780000000028", tags = listOf("travel"),
            chapters = listOf(
                Chapter(
                    "Chapter One. Outward Bound",
                    listOf(
                        "We left the river on the ninth of March with a fair wind and a hold full of cloth, nails and lamp oil.",
                        "The captain was a silent man who spoke to the sea more kindly than to his crew, and the sea, I think, answered him.",
                    ),
                ),
                Chapter(
                    "Chapter Two. The Salt Pans",
                    listOf(
                        "The islands are low and white. From the masthead they look like sheets laid out to dry, and that is nearly what they are.",
                        "The people rake the salt into pyramids taller than a man, and trade it for all that their stony ground will not give them.",
                    ),
                ),
            ),
        ),
        SeedBook(
            "form-quiet-valley", "book-quiet-valley", "letters-from-a-quiet-valley", "Letters from a Quiet Valley",
            listOf("author-merriweather"),
            "Thirty letters from a schoolmistress to her sister in the city, over one year in a valley where little happens and everything matters.",
            published = -2_145_916_800, pages = 96,
            prices = listOf(mapOf("method" to "stripe", "key" to "stripe-eur", "amount" to 499, "currency" to "EUR")),
            sample = false, color = 0x7A3C5A, isbn = "9780000000035", tags = listOf("letters"),
            chapters = listOf(
                Chapter(
                    "The First Letter",
                    listOf(
                        "Dear Nell, the school has nine pupils, one stove and a window that will not close. I am perfectly happy.",
                        "The valley is so quiet that I hear the mill wheel from my bed, and the baker's cart long before it turns the corner.",
                    ),
                ),
            ),
        ),
        SeedBook(
            "form-clockmaker", "book-clockmaker", "the-clockmakers-almanac", "The Clockmaker's Almanac",
            listOf("author-fenwick"),
            "Tides, moons and saints' days for the year, with advice on clocks, gardens and the keeping of bees.",
            published = -3_187_296_000, pages = 64,
            prices = listOf(mapOf("method" to "free", "key" to "free")),
            sample = false, color = 0xB08A2E, tags = listOf("almanac"),
            chapters = listOf(
                Chapter(
                    "January",
                    listOf(
                        "Wind your clocks on the first Sunday of the month, and never by candlelight, for a tired hand overwinds.",
                        "The bees sleep. Leave them be, and see that the hive door is clear of snow.",
                    ),
                ),
            ),
        ),
        SeedBook(
            "form-harbour-audio", "book-harbour-audio", "tales-from-the-harbour", "Tales from the Harbour",
            listOf("author-fenwick"),
            "Two short tales of the harbour wall, read aloud.",
            published = -3_100_000_000, pages = 12,
            prices = listOf(mapOf("method" to "free", "key" to "free")),
            sample = true, color = 0x2E7A8C, tags = listOf("sea"), formType = "audio",
            chapters = listOf(
                Chapter("The Harbour Bell", listOf("The bell on the harbour wall rings for every ship that comes home.")),
                Chapter("The Night Ferry", listOf("The night ferry leaves at nine. Its lamps shine on the black water.")),
            ),
        ),
    )

    fun users() = listOf(StoredUser("user-librarian", "librarian", "Hester", "Vale", null, null, 1_600_000_000))

    val topBar = listOf(
        mapOf("title" to "Home", "target" to mapOf("store" to ROOT_STORE_ID)),
        mapOf("title" to "Classics", "target" to mapOf("store_slug" to "classics")),
    )

    val stores = listOf(
        SeedStore(
            ROOT_STORE_ID, "home", "Bookstore", "Old stories, newly bound.", 0x44546A,
            sidebar = listOf(
                mapOf(
                    "type" to "simple", "title" to "Collections",
                    "items" to listOf(mapOf("title" to "Classics", "target" to mapOf("store_slug" to "classics"))),
                ),
                mapOf("type" to "authors", "title" to "Authors", "authors" to authors.map { it.id }),
            ),
            content = listOf(
                mapOf(
                    "type" to "crossline-forms", "forms" to books.map { it.formId },
                    "header" to mapOf("title" to "New and notable", "description" to "Just arrived on our shelves"),
                    "see_all" to mapOf("store_slug" to "classics"),
                ),
                mapOf("type" to "crossline-authors", "authors" to authors.map { it.id }, "header" to mapOf("title" to "Our authors")),
                mapOf("type" to "separator"),
                mapOf("type" to "form", "form" to "form-lantern"),
                mapOf("type" to "crossline-users", "users" to listOf("user-librarian"), "header" to mapOf("title" to "Readers' picks")),
            ),
            footerForms = books.map { it.formId },
        ),
        SeedStore(
            "store-classics", "classics", "Classics", "Books that have kept their readers for a century.", 0x5A3C7A,
            sidebar = emptyList(),
            content = listOf(
                mapOf(
                    "type" to "crossline-forms", "forms" to listOf("form-lantern", "form-quiet-valley"),
                    "header" to mapOf("title" to "By Ada Merriweather"),
                ),
            ),
            footerForms = listOf("form-lantern", "form-salt-islands", "form-quiet-valley"),
        ),
    )
}
